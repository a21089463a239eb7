<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<p><c:out value="${email}"/> <a href="subscribe2data.do?mode=ifr_email"><cms:i18n key="subscribe2page.back"/></a></p>
<table class="list">
<tr><th><cms:i18n key="subscribe2page.theme"/></th><th><cms:i18n key="subscribe2page.status"/></th><th><cms:i18n key="subscribe2page.datein"/></th><th><cms:i18n key="subscribe2page.dateout"/></th></tr>
<c:forEach var="i" items="${list}">
<c:if test="${i.themeId != 1}">
<tr><td><c:out value="${i.themeName}"/></td><td><cms:i18n key="subscribe2page.${i.status ? 'subscribed' : 'unsubscribed'}"/></td>
<td><c:out value="${i.getLocalizedDate(true)}"/></td><td><c:out value="${i.getLocalizedDate(false)}"/></td></tr>
</c:if>
</c:forEach>
</table>
</body>
</html>
