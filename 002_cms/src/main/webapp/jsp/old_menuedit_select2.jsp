<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<c:forEach var="d" items="${sessionScope.sourcemenu.source}" varStatus="s">
<tr><td><c:out value="${d.name}"/></td>
<td><a href="oldeditmenuselect.do?select2=${s.index}&up=false"><cms:i18n key="oldmenupage.moveup"/></a>
<a href="oldeditmenuselect.do?select2=${s.index}&up=true"><cms:i18n key="oldmenupage.movedown"/></a>
<a href="oldeditmenudelselect.do?did=${d.id}"><cms:i18n key="oldmenupage.remove"/></a></td></tr>
</c:forEach>
</table>
<form action="oldcommitmenusource.do" method="post" target="_top">
<c:forEach var="d" items="${sessionScope.sourcemenu.source}"><input type="hidden" name="did" value="${d.id}"></c:forEach>
<input type="submit" value="<cms:i18n key='oldmenupage.ok'/>">
</form>
</body>
</html>
