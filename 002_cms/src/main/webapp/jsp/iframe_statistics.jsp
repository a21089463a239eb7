<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<form action="topstatistics.do" method="post">
<table class="form">
<tr><th><cms:i18n key="statisticspage.from"/></th><td><input type="text" name="startTime" value="<c:out value="${startTime}"/>"></td>
<th><cms:i18n key="statisticspage.to"/></th><td><input type="text" name="stopTime" value="<c:out value="${stopTime}"/>"></td></tr>
<tr><th><cms:i18n key="statisticspage.lines"/></th><td><input type="text" name="lines" value="${lines}"></td>
<td colspan="2"><input type="checkbox" name="notIgnoreVersion" value="true"<c:if test="${param.notIgnoreVersion == 'true'}"> checked</c:if>> <cms:i18n key="statisticspage.version"/>
<input type="checkbox" name="takeIntoReviewPage" value="true"<c:if test="${param.takeIntoReviewPage == 'true'}"> checked</c:if>> <cms:i18n key="statisticspage.reviewpage"/></td></tr>
</table>
<input type="submit" value="<cms:i18n key="statisticspage.show"/>">
</form>
<c:url var="ext" value="extendstatistic.do"><c:param name="mode" value="run"/><c:param name="startTime" value="${startTime}"/><c:param name="stopTime" value="${stopTime}"/><c:param name="lines" value="${lines}"/></c:url>
<p><a href="<c:out value="${ext}"/>" target="_top"><cms:i18n key="statisticspage.extended"/></a></p>
<table class="form">
<tr><th><cms:i18n key="statisticspage.reviewtime"/></th><td>${reviewTime}</td></tr>
<tr><th><cms:i18n key="statisticspage.staytime"/></th><td>${stayTime}</td></tr>
</table>
<c:forEach var="part" items="URIs,sections,hosts,browsers,OSs,locales">
<h2><cms:i18n key="statisticspage.${part}"/></h2>
<table class="list">
<tr><th></th><th><cms:i18n key="statisticspage.hits"/></th><th>%</th></tr>
<c:forEach var="row" items="${requestScope[part]}"><c:if test="${not empty row}">
<tr><td><c:out value="${row.description}"/></td><td>${row.counterInHits}</td><td>${row.counterInPercent}</td></tr>
</c:if></c:forEach>
<c:if test="${empty requestScope[part]}"><tr><td colspan="3"><cms:i18n key="statisticspage.empty"/></td></tr></c:if>
</table>
</c:forEach>
</body>
</html>
