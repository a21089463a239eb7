<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<c:forEach var="t" items="${filterthems}">
<tr><td><a href="modulepostingpreview.do?mode=listlinks&amp;theme=<c:out value="${t[0]}"/>" target="links"><c:out value="${t[0]}"/></a></td>
<td><form action="modulepostingpreview.do" method="post"><input type="hidden" name="mode" value="edit"><input type="hidden" name="themold" value="<c:out value="${t[0]}"/>"><input type="text" name="them" value="<c:out value="${t[0]}"/>"><input type="submit" value="<cms:i18n key="postingpage.rename"/>"></form></td>
<td><a href="modulepostingpreview.do?mode=del&amp;theme=<c:out value="${t[0]}"/>"><cms:i18n key="postingpage.delete"/></a></td></tr>
</c:forEach>
</table>
</body>
</html>
