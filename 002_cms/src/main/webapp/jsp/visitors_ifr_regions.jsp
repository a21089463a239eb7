<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="act" value="${sessionScope.menu.activeSubmenu == 2 ? 'visitors.do' : 'visitorsgroups.do'}"/>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="visitorsmanagementpage.area"/></th><th></th></tr>
<c:forEach var="area" items="${list}">
<tr><td><c:out value="${area.name}"/></td>
<td><form action="${act}" method="post"><input type="hidden" name="visitor_mode" value="delete_ar"><input type="hidden" name="id" value="${param.id}"><input type="hidden" name="mid" value="${area.id}"><input type="submit" value="<cms:i18n key="visitorsmanagementpage.delete"/>"></form></td></tr>
</c:forEach>
<c:if test="${empty list}"><tr><td colspan="2"><cms:i18n key="visitorsmanagementpage.empty"/></td></tr></c:if>
</table>
</body>
</html>
