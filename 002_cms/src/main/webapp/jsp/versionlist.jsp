<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="versionlistpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="versionlistpage.title"/>: <c:out value="${pname}"/></h1>
<table class="form">
<tr><th><cms:i18n key="versionlistpage.author"/></th><td><c:out value="${pauthor}"/></td></tr>
<tr><th><cms:i18n key="versionlistpage.modified"/></th><td><c:out value="${pdate}"/></td></tr>
<tr><th><cms:i18n key="versionlistpage.language"/></th><td><c:out value="${language}"/></td></tr>
</table>
<p><a href="pages.do"><cms:i18n key="versionlistpage.back"/></a></p>
<iframe name="list" src="vcs.do?id=${pid}&amp;language=<c:out value="${language}"/>&amp;<cms:random/>"></iframe>
</body>
</html>
