<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:if test="${sessionScope.guestfilter.active}"><p class="message"><cms:i18n key="userspage.filteron"/></p></c:if>
<table class="list">
<tr><th><a href="filterguests.do?col=0"><cms:i18n key="userspage.login"/></a></th>
<th><a href="filterguests.do?col=2"><cms:i18n key="userspage.name"/></a></th>
<th><a href="filterguests.do?col=1"><cms:i18n key="userspage.role"/></a></th>
<th><a href="filterguests.do?col=3"><cms:i18n key="userspage.enabled"/></a></th></tr>
<c:forEach var="u" items="${guestslist}">
<tr><td><c:out value="${u.login}"/></td><td><c:out value="${u.name}"/></td><td><c:out value="${u.role}"/></td>
<td><c:choose><c:when test="${u.enabled}"><cms:i18n key="userspage.yes"/></c:when><c:otherwise><cms:i18n key="userspage.no"/></c:otherwise></c:choose></td></tr>
</c:forEach>
<c:if test="${empty guestslist}"><tr><td colspan="4"><cms:i18n key="guestspage.noguests"/></td></tr></c:if>
</table>
</body>
</html>
