<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<form action="viewsearchstatistics.do" method="post">
<cms:i18n key="searchpage.from"/> <input type="text" name="startTime" value="<c:out value="${startTime}"/>">
<cms:i18n key="searchpage.till"/> <input type="text" name="stopTime" value="<c:out value="${stopTime}"/>">
<input type="submit" value="<cms:i18n key="searchpage.show"/>">
</form>
<table class="list">
<tr><th><cms:i18n key="searchpage.word"/></th><th><cms:i18n key="searchpage.searches"/></th><th>%</th></tr>
<c:forEach var="w" items="${words}">
<tr><td><c:out value="${w.description}"/></td><td>${w.counterInHits}</td><td>${w.counterInPercent}</td></tr>
</c:forEach>
</table>
</body>
</html>
