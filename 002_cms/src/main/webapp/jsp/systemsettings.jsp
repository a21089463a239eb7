<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="s" value="${syssetting}"/>
<html>
<head>
<title><cms:i18n key="systemsettingspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<script>function openHelp(file, lang, title, message) { if (file) window.open('../help/' + lang + '/' + file, 'help'); else alert(title + ': ' + message); }</script>
<p><a href="javascript:<cms:help bookmark="administration"/>"><cms:i18n key="submenu.help"/></a></p>
<h1><cms:i18n key="systemsettingspage.title"/></h1>
<form action="commitsystemsettings.do" method="post">
<table class="form">
<tr><th><cms:i18n key="systemsettingspage.smtphost"/></th><td><input type="text" name="smtphost" value="<c:out value="${s.smtphost}"/>"></td></tr>
<tr><th><cms:i18n key="systemsettingspage.smtpport"/></th><td><input type="text" name="smtpport" value="<c:out value="${s.smtpport}"/>"></td></tr>
<tr><th><cms:i18n key="systemsettingspage.language"/></th><td><select name="language">
<c:forEach var="l" items="${s.languages}"><option value="${l}"<c:if test="${l == s.siteLanguage}"> selected</c:if>>${l}</option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="systemsettingspage.cache"/></th><td><input type="text" name="cache" value="${s.maxCache}"></td></tr>
<tr><th><cms:i18n key="systemsettingspage.waitingtime"/></th><td><input type="text" name="waiting_time" value="${s.waitingTime}"></td></tr>
<tr><th><cms:i18n key="systemsettingspage.versionlimit"/></th><td><input type="text" name="versionlimit" value="${s.versionLimit}"></td></tr>
<tr><th><cms:i18n key="systemsettingspage.poolsize"/></th><td><input type="text" name="poolSize" value="${s.maxAvailablePoolSize}"></td></tr>
<tr><th><cms:i18n key="systemsettingspage.connections"/></th><td>${s.poolSize}</td></tr>
<tr><th><cms:i18n key="systemsettingspage.freeconnections"/></th><td>${s.minAvailablePoolSize}</td></tr>
</table>
<input type="submit" value="<cms:i18n key="systemsettingspage.save"/>">
</form>
</body>
</html>
