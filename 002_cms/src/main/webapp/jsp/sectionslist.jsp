<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body<c:if test="${not empty onload}"> onload="${onload}"</c:if>>
<cms:errorbox/>
<h2><c:out value="${sessionScope.curdir.name}"/></h2>
<form action="deletedata.do" method="post">
<table class="list">
<tr><th></th><th><cms:i18n key="sectionspage.name"/></th><th><cms:i18n key="sectionspage.admin"/></th><th><cms:i18n key="sectionspage.available"/></th><th><cms:i18n key="sectionspage.order"/></th><th></th></tr>
<c:forEach var="s" items="${list}">
<tr><td><input type="checkbox" name="pid" value="${s.id}"></td>
<td><a href="editsectionattr.do?sid=${s.id}" target="_top"><c:out value="${s.name}"/></a></td>
<td><c:out value="${s.admin}"/></td><td>${s.isAvailable()}</td><td>${s.ZIndex}</td>
<td><a href="copymove.do?pid=${s.id}" target="_top"><cms:i18n key="sectionspage.copymove"/></a></td></tr>
</c:forEach>
<c:if test="${empty list}"><tr><td colspan="6"><cms:i18n key="sectionspage.none"/></td></tr></c:if>
</table>
<c:if test="${not empty list}"><input type="submit" value="<cms:i18n key="sectionspage.delete"/>"></c:if>
</form>
</body>
</html>
