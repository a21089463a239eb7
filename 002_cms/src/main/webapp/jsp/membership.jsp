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
<h1><c:out value="${heading}"/>: <c:out value="${editinguser.firstName} ${editinguser.lastName} (${editinguser.login})"/></h1>
<form action="changemembership.do" method="post">
<input type="hidden" name="uid" value="${editinguser.id}">
<input type="hidden" name="back" value="users.do">
<table class="list">
<tr><th><cms:i18n key="membershippage.member"/></th><th><cms:i18n key="membershippage.group"/></th></tr>
<c:forEach var="g" items="${groupsin}">
<tr><td><input type="checkbox" name="groupsin" value="${g.id}" checked></td><td><c:out value="${g.name}"/></td></tr>
</c:forEach>
<c:forEach var="g" items="${groupsout}">
<tr><td><input type="checkbox" name="groupsin" value="${g.id}"></td><td><c:out value="${g.name}"/></td></tr>
</c:forEach>
<c:if test="${empty groupsin and empty groupsout}"><tr><td colspan="2"><cms:i18n key="groupspage.nogroups"/></td></tr></c:if>
</table>
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<a href="users.do"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
