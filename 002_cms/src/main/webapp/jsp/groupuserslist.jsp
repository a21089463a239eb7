<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<table class="list">
<tr><th><cms:i18n key="userspage.login"/></th><th><cms:i18n key="userspage.name"/></th><th></th></tr>
<c:forEach var="u" items="${userslist}">
<tr><td><c:out value="${u.login}"/></td><td><c:out value="${u.firstName} ${u.lastName}"/></td>
<td><c:if test="${not empty param.gid and param.gid != '0'}"><a href="deleteuserfromgroup.do?number=${param.gid}&pid=${u.id}"><cms:i18n key="groupspage.remove"/></a></c:if></td></tr>
</c:forEach>
<c:if test="${empty userslist}"><tr><td colspan="3"><cms:i18n key="userspage.nousers"/></td></tr></c:if>
</table>
</body>
</html>
