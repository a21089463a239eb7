<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="modulespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="modulespage.title"/></h1>
<p><a href="editmodule.do"><cms:i18n key="modulespage.new"/></a> |
<a href="moduleinstall.do"><cms:i18n key="modulespage.install"/></a></p>
<iframe name="list" src="modulelist.do?<cms:random/>"></iframe>
<h2><cms:i18n key="modulespage.types"/></h2>
<table class="list">
<tr><th><cms:i18n key="modulespage.type"/></th><th></th></tr>
<c:forEach var="t" items="${typelist}">
<tr><td><c:out value="${t[1]}"/></td><td><a href="showmoduledescription.do?name=${t[0]}" target="description"><cms:i18n key="modulespage.description"/></a></td></tr>
</c:forEach>
</table>
<iframe name="description" src="about:blank"></iframe>
</body>
</html>
