<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<c:set var="g" value="${sessionScope.editinggroup}"/>
<h1><c:out value="${heading}"/></h1>
${errormsg}
<form action="editgroup.do" method="post">
<input type="hidden" name="mark" value="main">
<table class="form">
<tr><th><cms:i18n key="groupspage.name"/></th><td><input type="text" name="name" value="<c:out value="${g.name}"/>"></td></tr>
<tr><th><cms:i18n key="groupspage.notes"/></th><td><textarea name="notes" rows="4" cols="40"><c:out value="${g.notes}"/></textarea></td></tr>
</table>
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<a href="groups.do"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
