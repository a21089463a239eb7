<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="subscribe2page.theme"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="subscribe2page.theme"/></h1>
<c:if test="${not empty error}"><p class="error"><cms:i18n key="${error}"/></p></c:if>
<form action="subscribe2config.do" method="post">
<input type="hidden" name="mode" value="savetheme">
<input type="hidden" name="themeId" value="${theme.id}">
<input type="hidden" name="themeInd" value="${theme.index}">
<table class="form">
<tr><th><cms:i18n key="subscribe2page.theme"/></th><td><input type="text" name="themeName" value="<c:out value="${theme.themeName}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.available"/></th><td><select name="status"><option value="true"><cms:i18n key="subscribe2page.yes"/></option><option value="false"<c:if test="${not theme.avaiable}"> selected</c:if>><cms:i18n key="subscribe2page.no"/></option></select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="subscribe2page.save"/>">
</form>
<p><a href="subscribe2config.do?mode=themes"><cms:i18n key="subscribe2page.back"/></a></p>
</body>
</html>
