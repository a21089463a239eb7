<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="subscribe2page.theme"/></th><th><cms:i18n key="subscribe2page.available"/></th><th></th></tr>
<c:forEach var="t" items="${themesList}">
<c:if test="${t.id != 1}">
<tr<c:if test="${t.id == current}"> class="active"</c:if>><td><c:out value="${t.themeName}"/></td>
<td><cms:i18n key="subscribe2page.${t.avaiable ? 'yes' : 'no'}"/></td>
<td><a href="subscribe2config.do?mode=edittheme&amp;themeId=${t.id}" target="_top"><cms:i18n key="subscribe2page.edit"/></a>
<a href="subscribe2config.do?mode=movetheme&amp;themeId=${t.id}&amp;direction=up"><cms:i18n key="subscribe2page.up"/></a>
<a href="subscribe2config.do?mode=movetheme&amp;themeId=${t.id}&amp;direction=down"><cms:i18n key="subscribe2page.down"/></a>
<a href="subscribe2config.do?mode=deletetheme&amp;themeId=${t.id}"><cms:i18n key="subscribe2page.delete"/></a></td></tr>
</c:if>
</c:forEach>
</table>
</body>
</html>
