<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="menueditpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="menueditpage.title"/></h1>
${errormsg}
<c:set var="m" value="${sessionScope.module}"/>
<form action="menu.do" method="post">
<input type="hidden" name="siteid" value="${sessionScope.user.siteId}">
<c:forEach var="d" items="${m.source}"><input type="hidden" name="source" value="${d.id}"></c:forEach>
<table class="form">
<tr><th><cms:i18n key="menueditpage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="menueditpage.source"/></th><td>
<c:forEach var="d" items="${m.source}"><c:out value="${d.name}"/><br></c:forEach>
<input type="submit" formaction="editmenusource.do" value="<cms:i18n key='menueditpage.choose'/>"></td></tr>
<tr><th><cms:i18n key="menueditpage.jscode"/></th><td><textarea name="jscode" rows="8" cols="70"><c:out value="${m.jscode}"/></textarea></td></tr>
</table>
<input type="submit" name="save" value="<cms:i18n key='menueditpage.save'/>">
<input type="submit" name="cancel" value="<cms:i18n key='menueditpage.cancel'/>">
</form>
</body>
</html>
