<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="s" value="${sessionScope.sitesetting}"/>
<html>
<head>
<title><cms:i18n key="sitesettingspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sitesettingspage.title"/></h1>
${errormsg}
<form action="commitsitesettings.do" method="post">
<input type="hidden" name="sid" value="${s.id}">
<input type="hidden" name="passwordChanged" value="1">
<table class="form">
<tr><th><cms:i18n key="sitesettingspage.name"/></th><td><input type="text" name="name" value="<c:out value="${s.name}"/>"></td></tr>
<tr><th><cms:i18n key="sitesettingspage.url"/></th><td><input type="text" name="url" value="<c:out value="${s.domain}"/>"></td></tr>
<c:if test="${isadmin}">
<tr><th><cms:i18n key="sitesettingspage.admin"/></th><td><select name="admin">
<c:if test="${not empty s.admin}"><option value="${s.admin.id}" selected><c:out value="${s.admin.firstName} ${s.admin.lastName} (${s.admin.login})"/></option></c:if>
<c:forEach var="u" items="${s.adminSiblings}">
<option value="${u.id}"><c:out value="${u.firstName} ${u.lastName} (${u.login})"/></option>
</c:forEach>
</select></td></tr>
</c:if>
<tr><th><cms:i18n key="sitesettingspage.language"/></th><td><select name="language">
<c:forEach var="l" items="${s.getIsoLanguages(sessionScope.user.locale)}">
<option value="${l}"<c:if test="${l == s.language}"> selected</c:if>>${l}</option>
</c:forEach>
</select></td></tr>
<c:if test="${isadmin}">
<tr><th><cms:i18n key="sitesettingspage.systemlanguage"/></th><td><select name="system_language">
<c:forEach var="l" items="${s.getIsoLanguages(sessionScope.user.locale)}">
<option value="${l}"<c:if test="${l == sessionScope.user.locale.language}"> selected</c:if>>${l}</option>
</c:forEach>
</select></td></tr>
</c:if>
<tr><th><cms:i18n key="sitesettingspage.smtphost"/></th><td><input type="text" name="smtphost" value="<c:out value="${s.smtphost}"/>"></td></tr>
<tr><th><cms:i18n key="sitesettingspage.smtpport"/></th><td><input type="text" name="smtpport" value="${s.smtpport}"></td></tr>
<tr><th><cms:i18n key="sitesettingspage.smtpauth"/></th><td><input type="checkbox" name="smtpauth" value="1"<c:if test="${s.smtpauth}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="sitesettingspage.smtplogin"/></th><td><input type="text" name="smtplogin" value="<c:out value="${s.smtplogin}"/>"></td></tr>
<tr><th><cms:i18n key="sitesettingspage.smtppasswd"/></th><td><input type="password" name="smtppasswd" value="<c:out value="${s.smtppasswd}"/>"></td></tr>
<tr><th><cms:i18n key="sitesettingspage.onemail"/></th><td><input type="checkbox" name="onEmail" value="1"<c:if test="${s.onEmail}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="sitesettingspage.sslrealm"/></th><td><input type="checkbox" name="sslRealmProtection" value="1"<c:if test="${s.sslRealmsProtection}"> checked</c:if>></td></tr>
</table>
<input type="submit" value="<cms:i18n key="sitesettingspage.save"/>">
<a href="<c:out value="${pageContext.request.contextPath}${sessionScope.cancelaction}"/>"><cms:i18n key="sitesettingspage.cancel"/></a>
</form>
<c:if test="${not isadmin}"><p><a href="sitelanguages.do"><cms:i18n key="sitesettingspage.languages"/></a>
<a href="sitetransfer.do"><cms:i18n key="sitesettingspage.export"/></a></p></c:if>
</body>
</html>
