<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<p><cms:i18n key="historypage.filterstate"/> <cms:i18n key="${sessionScope.eventfilter.isActive() ? 'historypage.on' : 'historypage.off'}"/></p>
<table class="list">
<tr><th><cms:i18n key="historypage.datetime"/></th><th><cms:i18n key="historypage.user"/></th><th><cms:i18n key="historypage.description"/></th></tr>
<c:forEach var="e" items="${eventlistbean}">
<tr><td>${e.datetime}</td><td><c:out value="${e.author}"/></td><td><c:out value="${e.description}"/></td></tr>
</c:forEach>
<c:if test="${empty eventlistbean}"><tr><td colspan="3"><cms:i18n key="historypage.empty"/></td></tr></c:if>
</table>
</body>
</html>
