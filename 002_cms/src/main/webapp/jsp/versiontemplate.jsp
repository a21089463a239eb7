<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="versiontemplatepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="versiontemplatepage.title"/>: <c:out value="${tname}"/></h1>
<table class="form">
<tr><th><cms:i18n key="versionlistpage.author"/></th><td><c:out value="${tauthor}"/></td></tr>
<tr><th><cms:i18n key="versionlistpage.modified"/></th><td><c:out value="${tdate}"/></td></tr>
<tr><th><cms:i18n key="versionlistpage.language"/></th><td><c:out value="${language}"/></td></tr>
</table>
<p><a href="templates.do"><cms:i18n key="versiontemplatepage.back"/></a></p>
<iframe name="list" src="vcstemplates.do?id=${tid}&amp;language=<c:out value="${language}"/>&amp;<cms:random/>"></iframe>
</body>
</html>
