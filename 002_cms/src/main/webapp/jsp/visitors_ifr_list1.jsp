<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="isVisitors" value="${sessionScope.menu.activeSubmenu == 2}"/>
<c:set var="act" value="${isVisitors ? 'visitors.do' : 'visitorsgroups.do'}"/>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<c:choose>
<c:when test="${isVisitors}">
<tr><th><cms:i18n key="visitorsattrpage.login"/></th><th><cms:i18n key="visitorsattrpage.name"/></th><th><cms:i18n key="visitorsattrpage.email"/></th><th><cms:i18n key="visitorsattrpage.enabled"/></th><th></th><th></th></tr>
<c:forEach var="item" items="${list}">
<tr<c:if test="${item.id == param.selected}"> class="active"</c:if>><td><a href="visitors.do?selected=${item.id}" target="_top"><c:out value="${item.login}"/></a></td>
<td><c:out value="${item.firstName} ${item.middleName} ${item.lastName}"/></td><td><c:out value="${item.email}"/></td>
<td><cms:i18n key="${item.enabled ? 'visitorsattrpage.yes' : 'visitorsattrpage.no'}"/></td>
<td><a href="editvisitors.do?gid=${item.id}" target="_top"><cms:i18n key="visitorsmanagementpage.edit"/></a></td>
<td><form action="visitors.do" method="post"><input type="hidden" name="visitor_mode" value="delete_us"><input type="hidden" name="mid" value="${item.id}"><input type="submit" value="<cms:i18n key="visitorsmanagementpage.delete"/>"></form></td></tr>
</c:forEach>
</c:when>
<c:otherwise>
<tr><th><cms:i18n key="visitorsgroupattrpage.name"/></th><th><cms:i18n key="visitorsgroupattrpage.notes"/></th><th></th><th></th></tr>
<c:forEach var="item" items="${list}">
<tr<c:if test="${item.id == param.selected}"> class="active"</c:if>><td><a href="visitorsgroups.do?selected=${item.id}" target="_top"><c:out value="${item.name}"/></a></td>
<td><c:out value="${item.notes}"/></td>
<td><a href="editvisitorsgroups.do?gid=${item.id}" target="_top"><cms:i18n key="visitorsmanagementpage.edit"/></a></td>
<td><form action="visitorsgroups.do" method="post"><input type="hidden" name="visitor_mode" value="delete_us"><input type="hidden" name="mid" value="${item.id}"><input type="submit" value="<cms:i18n key="visitorsmanagementpage.delete"/>"></form></td></tr>
</c:forEach>
</c:otherwise>
</c:choose>
<c:if test="${empty list}"><tr><td colspan="6"><cms:i18n key="visitorsmanagementpage.empty"/></td></tr></c:if>
</table>
</body>
</html>
