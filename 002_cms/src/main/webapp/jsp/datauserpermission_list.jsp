<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="userspage.login"/></th><th><cms:i18n key="userspage.name"/></th><th></th></tr>
<c:forEach var="u" items="${sessionScope.userPermission}" varStatus="s"><c:if test="${u.display}">
<tr><td><a href="datauserpermission_rights.do?id=${s.index}" target="rights"><c:out value="${u.login}"/></a></td><td><c:out value="${u.name}"/></td>
<td><a href="deletedatarightuser.do?did=${sessionScope.pid}&pid=${u.id}" target="_top"><cms:i18n key="groupspage.delete"/></a></td></tr>
</c:if></c:forEach>
</table>
</body>
</html>
