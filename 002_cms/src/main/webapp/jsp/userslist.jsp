<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<c:set var="ctx" value=""/>
<c:if test="${not empty param.did}"><c:set var="ctx" value="&adduserstodata=1&did=${param.did}"/></c:if>
<c:if test="${sessionScope.userfilter.active and empty param.did}"><p class="message"><cms:i18n key="userspage.filteron"/></p></c:if>
<c:choose>
<c:when test="${not empty param.pid}"><form action="selecteditors.do" method="post" target="_top"><input type="hidden" name="pid" value="${param.pid}"><input type="hidden" name="language" value="<c:out value="${param.language}"/>"></c:when>
<c:otherwise><form action="deleteuser.do" method="post"></c:otherwise>
</c:choose>
<table class="list">
<tr><th></th>
<th><a href="filterusers.do?col=0${ctx}"><cms:i18n key="userspage.login"/></a></th>
<th><a href="filterusers.do?col=2${ctx}"><cms:i18n key="userspage.name"/></a></th>
<th><a href="filterusers.do?col=1${ctx}"><cms:i18n key="userspage.role"/></a></th>
<th><a href="filterusers.do?col=3${ctx}"><cms:i18n key="userspage.enabled"/></a></th>
<th><a href="filterusers.do?col=4${ctx}"><cms:i18n key="userspage.online"/></a></th>
<th></th></tr>
<c:forEach var="u" items="${userslist}">
<tr>
<c:choose>
<c:when test="${not empty param.did}">
<td></td><td><c:out value="${u.login}"/></td>
</c:when>
<c:otherwise>
<td><input type="checkbox" name="uid" value="${u.id}"></td>
<td><a href="usermainoptions.do?uid=${u.id}" target="_top"><c:out value="${u.login}"/></a></td>
</c:otherwise>
</c:choose>
<td><c:out value="${u.name}"/></td>
<td><c:out value="${u.role}"/></td>
<td><c:choose><c:when test="${u.enabled}"><cms:i18n key="userspage.yes"/></c:when><c:otherwise><cms:i18n key="userspage.no"/></c:otherwise></c:choose></td>
<td><c:choose><c:when test="${u.online}"><cms:i18n key="userspage.yes"/></c:when><c:otherwise><cms:i18n key="userspage.no"/></c:otherwise></c:choose></td>
<c:choose>
<c:when test="${not empty param.did}">
<td><a href="adddatarightuser.do?did=${param.did}&pid=${u.id}" target="_top"><cms:i18n key="userspage.add"/></a></td>
</c:when>
<c:otherwise>
<td><a href="userrights.do?uid=${u.id}" target="_top"><cms:i18n key="userspage.rights"/></a>
<a href="membership.do?uid=${u.id}" target="_top"><cms:i18n key="userspage.membership"/></a></td>
</c:otherwise>
</c:choose>
</tr>
</c:forEach>
<c:if test="${empty userslist}"><tr><td colspan="7"><cms:i18n key="userspage.nousers"/></td></tr></c:if>
</table>
<c:if test="${empty param.did and empty param.pid and not empty userslist}"><input type="submit" value="<cms:i18n key="userspage.delete"/>"></c:if>
<c:if test="${not empty param.pid}"><input type="submit" name="send" value="<cms:i18n key="selecteditorspage.send"/>"></c:if>
</form>
</body>
</html>
