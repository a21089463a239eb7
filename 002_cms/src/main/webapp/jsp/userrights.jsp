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
<form action="changeuserrights.do" method="post">
<input type="hidden" name="uid" value="${editinguser.id}">
<table class="list">
<tr><th><cms:i18n key="rightspage.right"/></th><th><cms:i18n key="rightspage.allow"/></th><th><cms:i18n key="rightspage.deny"/></th></tr>
<c:forEach var="g" items="${permissiongroups}"><c:if test="${not empty g.states}">
<tr><th colspan="3"><c:out value="${g.desc}"/></th></tr>
<c:forEach var="p" items="${g.states}">
<tr><td><c:out value="${p.decs}"/></td>
<td><input type="checkbox" name="e${p.id}" value="1"<c:if test="${p.enabled}"> checked</c:if>></td>
<td><input type="checkbox" name="d${p.id}" value="1"<c:if test="${p.disabled}"> checked</c:if>></td></tr>
</c:forEach>
</c:if></c:forEach>
</table>
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<a href="users.do"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
