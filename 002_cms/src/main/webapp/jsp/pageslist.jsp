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
<c:if test="${not empty sessionScope.curdir and not sessionScope.curdir.site}"><p><a href="editsectionattr.do?sid=${sessionScope.curdir.id}" target="_top"><cms:i18n key="sitetreepage.editsection"/></a></p></c:if>
<form action="deletedata.do" method="post">
<table class="list">
<tr><th></th><th><cms:i18n key="sitetreepage.page"/></th><th><cms:i18n key="sitetreepage.author"/></th><th><cms:i18n key="sitetreepage.state"/></th><th><cms:i18n key="sitetreepage.available"/></th><th></th></tr>
<c:forEach var="p" items="${list}">
<tr><td><input type="checkbox" name="pid" value="${p.id}"></td>
<td><a href="editpageattr.do?pid=${p.id}" target="_top"><c:out value="${p.name}"/></a></td>
<td><c:out value="${p.author}"/></td><td><c:out value="${p.alt}"/></td><td>${p.available}</td>
<td><a href="copymove.do?pid=${p.id}" target="_top"><cms:i18n key="sitetreepage.copymove"/></a></td></tr>
</c:forEach>
<c:if test="${empty list}"><tr><td colspan="6"><cms:i18n key="sitetreepage.nopages"/></td></tr></c:if>
</table>
<c:if test="${not empty list}"><input type="submit" value="<cms:i18n key="sitetreepage.delete"/>"></c:if>
</form>
</body>
</html>
