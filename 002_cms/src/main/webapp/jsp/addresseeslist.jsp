<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<form action="sendmessage.do" method="post" target="_top">
<table class="list">
<tr><th></th><th><cms:i18n key="createmessagepage.name"/></th><th><cms:i18n key="createmessagepage.department"/></th><th><cms:i18n key="createmessagepage.position"/></th></tr>
<c:forEach var="a" items="${addresseeslist}">
<tr><td><input type="checkbox" name="ad" value="${a.id}"></td><td><c:out value="${a.name}"/></td><td><c:out value="${a.department}"/></td><td><c:out value="${a.position}"/></td></tr>
</c:forEach>
<c:if test="${empty addresseeslist}"><tr><td colspan="4"><cms:i18n key="userspage.nousers"/></td></tr></c:if>
</table>
<table class="form">
<tr><th><cms:i18n key="createmessagepage.subject"/></th><td><input type="text" name="theme" size="60"></td></tr>
<tr><th><cms:i18n key="createmessagepage.text"/></th><td><textarea name="messagetext" rows="6" cols="60"></textarea></td></tr>
</table>
<input type="submit" value="<cms:i18n key="createmessagepage.send"/>">
</form>
</body>
</html>
