<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:set var="dir" value="${sessionScope.curdir}"/>
<p><c:out value="${dir.name}"/>
<c:if test="${!dir.site}"> <a href="editcalendardatalist.do?id=${dir.parentId}"><cms:i18n key="calendarpage.up"/></a></c:if></p>
<form action="editcalendarselect.do" method="post" target="select2">
<table class="list">
<c:forEach var="d" items="${list}">
<tr><td><input type="checkbox" name="did" value="${d.id}"></td>
<td><c:choose><c:when test="${d.section}"><a href="editcalendardatalist.do?id=${d.id}"><c:out value="${d.name}"/></a></c:when><c:otherwise><c:out value="${d.name}"/></c:otherwise></c:choose></td></tr>
</c:forEach>
</table>
<input type="submit" value="<cms:i18n key='calendarpage.add'/>">
</form>
</body>
</html>
