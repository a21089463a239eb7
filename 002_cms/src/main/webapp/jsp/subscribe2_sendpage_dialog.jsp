<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.logic.Engine" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="subscribe2page.sendpage"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="subscribe2page.sendpage"/></h1>
<form action="subscribe2data.do" method="post">
<input type="hidden" name="mode" value="sendPage">
<input type="hidden" name="addressMode" value="emailsOfTheme">
<table class="form">
<tr><th><cms:i18n key="subscribe2page.page"/></th><td><select name="pageId">
<c:forEach var="p" items="${Engine.getInstance().getPages(user.siteId)}">
<option value="${p.id}"><c:out value="${p.name}"/></option>
</c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="subscribe2page.language"/></th><td><select name="language">
<option value="sitelanguage"><cms:i18n key="subscribe2page.sitelanguage"/></option>
<c:forEach var="l" items="${languages}"><option value="${l}">${l}</option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="subscribe2page.theme"/></th><td><select name="themeId">
<c:forEach var="t" items="${module.base.selectAllTheme(false, true, false)}">
<c:if test="${t.id != 1}"><option value="${t.id}"><c:out value="${t.themeName}"/></option></c:if>
</c:forEach>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="subscribe2page.send"/>">
</form>
<p><a href="subscribe2data.do"><cms:i18n key="subscribe2page.back"/></a></p>
</body>
</html>
