<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="subscribe2page.subscribers"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="subscribe2page.subscribers"/>: <c:out value="${module.name}"/></h1>
<form action="subscribe2data.do" method="post" target="list">
<input type="hidden" name="mode" value="filter">
<cms:i18n key="subscribe2page.email"/> <input type="text" name="emailFilter" value="<c:out value="${subscribefilter.email}"/>">
<cms:i18n key="subscribe2page.theme"/> <select name="themeFilter">
<c:forEach var="t" items="${module.base.selectAllTheme(false, true, false)}">
<option value="${t.id}"<c:if test="${t.id == subscribefilter.themeId}"> selected</c:if>><c:out value="${t.id == 1 ? '' : t.themeName}"/></option>
</c:forEach>
</select>
<input type="submit" value="<cms:i18n key="subscribe2page.filter"/>">
</form>
<iframe name="list" src="subscribe2data.do?mode=ifr_email&amp;<cms:random/>"></iframe>
<form action="subscribe2data.do" method="post">
<input type="hidden" name="mode" value="saveList">
<input type="submit" value="<cms:i18n key="subscribe2page.download"/>">
</form>
<p><a href="subscribe2data.do?mode=send"><cms:i18n key="subscribe2page.sendpage"/></a></p>
</body>
</html>
