<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="isVisitors" value="${sessionScope.menu.activeSubmenu == 2}"/>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<c:choose>
<c:when test="${isVisitors}">
<tr><th><cms:i18n key="visitorsgroupattrpage.name"/></th><th><cms:i18n key="visitorsgroupattrpage.notes"/></th></tr>
<c:forEach var="item" items="${list}">
<tr><td><a href="visitorsgroups.do?selected=${item.id}" target="_top"><c:out value="${item.name}"/></a></td><td><c:out value="${item.notes}"/></td></tr>
</c:forEach>
</c:when>
<c:otherwise>
<tr><th><cms:i18n key="visitorsattrpage.login"/></th><th><cms:i18n key="visitorsattrpage.name"/></th></tr>
<c:forEach var="item" items="${list}">
<tr><td><a href="visitors.do?selected=${item.id}" target="_top"><c:out value="${item.login}"/></a></td><td><c:out value="${item.firstName} ${item.lastName}"/></td></tr>
</c:forEach>
</c:otherwise>
</c:choose>
<c:if test="${empty list}"><tr><td colspan="2"><cms:i18n key="visitorsmanagementpage.empty"/></td></tr></c:if>
</table>
</body>
</html>
