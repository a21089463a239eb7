<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="systemstatepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<script>function openHelp(file, lang, title, message) { if (file) window.open('../help/' + lang + '/' + file, 'help'); else alert(title + ': ' + message); }</script>
<p><a href="javascript:<cms:help bookmark="administration"/>"><cms:i18n key="submenu.help"/></a></p>
<h1><cms:i18n key="systemstatepage.title"/></h1>
<p><a href="log.do"><cms:i18n key="systemstatepage.log"/></a></p>
<table class="form">
<tr><th><cms:i18n key="systemstatepage.memtotal"/></th><td>${memtotal} MB</td></tr>
<tr><th><cms:i18n key="systemstatepage.memfree"/></th><td>${memfree} MB</td></tr>
<tr><th><cms:i18n key="systemstatepage.activeusers"/></th><td>${activeUsers}</td></tr>
<c:forEach var="p" items="${contextProperties}"><tr><th><c:out value="${p.key}"/></th><td><c:out value="${p.value}"/></td></tr></c:forEach>
</table>
<form action="sysstate.do" method="post"><input type="hidden" name="gc" value="1"><input type="submit" value="<cms:i18n key="systemstatepage.gc"/>"></form>
<h2><cms:i18n key="systemstatepage.properties"/></h2>
<table class="list">
<c:forEach var="p" items="${properties}"><tr><th><c:out value="${p.key}"/></th><td>${p.value}</td></tr></c:forEach>
</table>
</body>
</html>
