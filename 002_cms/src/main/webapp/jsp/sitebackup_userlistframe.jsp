<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="sitebackuppage.login"/></th><th><cms:i18n key="sitebackuppage.name"/></th><th><cms:i18n key="sitebackuppage.role"/></th></tr>
<c:forEach var="u" items="${userslist}">
<tr><td><c:out value="${u.login}"/></td><td><c:out value="${u.name}"/></td><td><c:out value="${u.role}"/></td></tr>
</c:forEach>
<c:if test="${empty userslist}"><tr><td colspan="3"><cms:i18n key="sitebackuppage.nousers"/></td></tr></c:if>
</table>
</body>
</html>
