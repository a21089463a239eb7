<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<p><cms:i18n key="postingpage.theme"/>: <c:out value="${theme}"/></p>
<table class="list">
<c:forEach var="t" items="${thems}">
<c:if test="${t[0] == theme and not empty t[1]}">
<tr><td><c:out value="${t[2]}"/></td><td><a href="modulepostingpreview.do?mode=dellink&amp;link=<c:out value="${t[2]}"/>"><cms:i18n key="postingpage.delete"/></a></td></tr>
</c:if>
</c:forEach>
</table>
</body>
</html>
