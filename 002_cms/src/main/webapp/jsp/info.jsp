<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="infopage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="infopage.title"/></h1>
<table class="form">
<tr><th><cms:i18n key="infopage.edition"/></th><td>${systemVersion}</td></tr>
<tr><th><cms:i18n key="infopage.build"/></th><td>${buildNumber}</td></tr>
<tr><th><cms:i18n key="infopage.installdate"/></th><td>${installdate}</td></tr>
<tr><th><cms:i18n key="infopage.worktime"/></th><td>${worktime} <cms:i18n key="infopage.minutes"/></td></tr>
<c:if test="${not empty company}"><tr><th><cms:i18n key="infopage.company"/></th><td><c:out value="${company}"/></td></tr></c:if>
</table>
<c:if test="${not empty licenses}">
<h2><cms:i18n key="infopage.licenses"/></h2>
<table class="list">
<tr><th><cms:i18n key="infopage.domain"/></th><th><cms:i18n key="infopage.licensetype"/></th><th><cms:i18n key="infopage.count"/></th></tr>
<c:forEach var="license" items="${licenses}">
<tr><td><c:out value="${license.domain}"/></td><td>${license.type}</td><td>${license.count}</td></tr>
</c:forEach>
</table>
</c:if>
<h2><cms:i18n key="infopage.modules"/></h2>
<table class="list">
<tr><th><cms:i18n key="infopage.module"/></th><th><cms:i18n key="infopage.version"/></th></tr>
<c:forEach var="module" items="${modules}">
<tr><td><c:out value="${module.name}"/></td><td><c:out value="${module.version}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
