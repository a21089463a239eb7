<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/>: <c:out value="${activegroup.name}"/></h1>
<table class="list">
<tr><th><cms:i18n key="userspage.login"/></th><th><cms:i18n key="userspage.name"/></th><th></th></tr>
<c:forEach var="u" items="${userslist}">
<tr><td><c:out value="${u.login}"/></td><td><c:out value="${u.firstName} ${u.lastName}"/></td>
<td><a href="addusertogroup.do?number=${activegroup.id}&pid=${u.id}"><cms:i18n key="userspage.add"/></a></td></tr>
</c:forEach>
<c:if test="${empty userslist}"><tr><td colspan="3"><cms:i18n key="userspage.nousers"/></td></tr></c:if>
</table>
<p><a href="groups.do?number=${activegroup.id}"><cms:i18n key="usermainoptionspage.cancel"/></a></p>
</body>
</html>
