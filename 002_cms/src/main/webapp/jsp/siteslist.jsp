<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="sitespage.name"/></th><th><cms:i18n key="sitespage.domain"/></th></tr>
<c:forEach var="site" items="${list}">
<tr><td><c:out value="${site.name}"/></td><td><c:out value="${site.domain}"/></td></tr>
</c:forEach>
<c:if test="${empty list}"><tr><td colspan="2"><cms:i18n key="sitespage.nosites"/></td></tr></c:if>
</table>
</body>
</html>
