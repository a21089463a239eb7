<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<form action="deletesite.do" method="post">
<table class="list">
<tr><th></th><th><cms:i18n key="sitespage.name"/></th><th><cms:i18n key="sitespage.domain"/></th><th></th></tr>
<c:forEach var="site" items="${list}">
<tr><td><input type="checkbox" name="sid" value="${site.id}"></td>
<td><a href="sitesettings.do?sid=${site.id}" target="_top"><c:out value="${site.name}"/></a></td>
<td><c:out value="${site.domain}"/></td>
<td><a href="backupsite.do?sid=${site.id}" target="_top"><cms:i18n key="sitespage.backup"/></a></td></tr>
</c:forEach>
<c:if test="${empty list}"><tr><td colspan="4"><cms:i18n key="sitespage.nosites"/></td></tr></c:if>
</table>
<c:if test="${not empty list}"><input type="submit" value="<cms:i18n key="sitespage.delete"/>"></c:if>
</form>
</body>
</html>
