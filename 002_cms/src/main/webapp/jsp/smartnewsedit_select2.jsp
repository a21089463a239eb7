<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<c:forEach var="d" items="${sessionScope.module.source}">
<tr><td><c:out value="${d.name}"/></td>
<td><a href="editsmartnewsdelselect.do?did=${d.id}"><cms:i18n key="smartnewspage.remove"/></a></td></tr>
</c:forEach>
</table>
<p><cms:i18n key="smartnewspage.sectionsonly"/></p>
<form action="commitsmartnewssource.do" method="post" target="_top">
<c:forEach var="d" items="${sessionScope.module.source}"><input type="hidden" name="did" value="${d.id}"></c:forEach>
<input type="submit" value="<cms:i18n key='smartnewspage.ok'/>">
</form>
</body>
</html>
