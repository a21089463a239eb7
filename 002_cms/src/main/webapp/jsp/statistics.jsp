<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="statisticspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<script>function openHelp(file, lang, title, message) { if (file) window.open('../help/' + lang + '/' + file, 'help'); else alert(title + ': ' + message); }</script>
<p><a href="javascript:<cms:help bookmark="administration"/>"><cms:i18n key="submenu.help"/></a></p>
<h1><cms:i18n key="statisticspage.title"/></h1>
<iframe name="stat" src="topstatistics.do?<cms:random/>"></iframe>
</body>
</html>
