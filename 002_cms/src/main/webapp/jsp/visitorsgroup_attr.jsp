<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="g" value="${sessionScope.editinggroup}"/>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<form action="commitvisitorsgroup.do" method="post">
<input type="hidden" name="gid" value="${g.id}">
<table class="form">
<tr><th><cms:i18n key="visitorsgroupattrpage.name"/></th><td><input type="text" name="name" value="<c:out value="${g.name}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsgroupattrpage.notes"/></th><td><textarea name="notes" rows="4" cols="40"><c:out value="${g.notes}"/></textarea></td></tr>
</table>
<input type="submit" value="<cms:i18n key="visitorsattrpage.save"/>">
<a href="visitorsgroups.do"><cms:i18n key="visitorsattrpage.cancel"/></a>
</form>
</body>
</html>
