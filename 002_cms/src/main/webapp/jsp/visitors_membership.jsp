<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="back" value="${empty param.back ? (isVisitors ? 'visitorsgroups.do' : 'visitors.do') : param.back}"/>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/>: <c:out value="${editinguser.name}"/></h1>
<form action="visitorchangemembership.do" method="post">
<input type="hidden" name="uid" value="${editinguser.id}">
<input type="hidden" name="mode" value="${isVisitors ? 'group' : 'user'}">
<input type="hidden" name="back" value="<c:out value="${back}"/>">
<table class="list">
<tr><th></th><th><cms:i18n key="${isVisitors ? 'visitorsmembershippage.visitor' : 'visitorsmembershippage.group'}"/></th></tr>
<c:forEach var="item" items="${groupsin}">
<tr><td><input type="checkbox" name="groupsin" value="${item.id}" checked></td><td><c:out value="${item.name}"/></td></tr>
</c:forEach>
<c:forEach var="item" items="${groupsout}">
<tr><td><input type="checkbox" name="groupsin" value="${item.id}"></td><td><c:out value="${item.name}"/></td></tr>
</c:forEach>
</table>
<input type="submit" value="<cms:i18n key="visitorsattrpage.save"/>">
<a href="<c:out value="${back}"/>"><cms:i18n key="visitorsattrpage.cancel"/></a>
</form>
</body>
</html>
