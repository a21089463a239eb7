<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="extstatisticspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="extstatisticspage.title"/></h1>
<p><c:out value="${startTime}"/> &ndash; <c:out value="${stopTime}"/> <a href="statistics.do"><cms:i18n key="extstatisticspage.back"/></a></p>

<h2><a name="visitors"></a><cms:i18n key="extstatisticspage.visitors"/></h2>
<table class="list">
<tr><th><cms:i18n key="extstatisticspage.host"/></th><th><cms:i18n key="extstatisticspage.start"/></th><th><cms:i18n key="extstatisticspage.length"/></th><th><cms:i18n key="extstatisticspage.paths"/></th></tr>
<c:forEach var="v" items="${visitors}" step="3" varStatus="s"><c:set var="n" value="${s.count - 1}"/>
<tr><td><c:out value="${v}"/></td><td>${visitors[s.index + 1]}</td><td>${visitors[s.index + 2]}</td>
<td><c:choose><c:when test="${empty paths[n]}"><a href="extendstatistic.do?mode=start&amp;open=true&amp;user=${n}&amp;lines=${lines}#visitors"><cms:i18n key="extstatisticspage.open"/></a></c:when>
<c:otherwise><a href="extendstatistic.do?mode=start&amp;open=false&amp;user=${n}&amp;lines=${lines}#visitors"><cms:i18n key="extstatisticspage.close"/></a>
<c:forEach var="p" items="${paths[n]}"><br><c:out value="${p}"/></c:forEach></c:otherwise></c:choose></td></tr>
</c:forEach>
<c:if test="${empty visitors}"><tr><td colspan="4"><cms:i18n key="statisticspage.empty"/></td></tr></c:if>
</table>

<h2><cms:i18n key="extstatisticspage.hosts"/></h2>
<p><c:choose><c:when test="${sessionScope.top20}"><a href="extendstatistic.do?mode=start&amp;allhosts=true&amp;lines=${lines}"><cms:i18n key="extstatisticspage.allhosts"/></a></c:when>
<c:otherwise><a href="extendstatistic.do?mode=start&amp;lines=${lines}"><cms:i18n key="extstatisticspage.tophosts"/></a></c:otherwise></c:choose></p>
<table class="list">
<tr><th><cms:i18n key="extstatisticspage.host"/></th><th><cms:i18n key="extstatisticspage.visits"/></th><th><cms:i18n key="extstatisticspage.pages"/></th><th><cms:i18n key="statisticspage.hits"/></th><th><cms:i18n key="extstatisticspage.lastvisit"/></th></tr>
<c:forEach var="h" items="${hosts}"><c:if test="${not empty h}">
<tr><td><c:out value="${h.host}"/></td><td>${h.countVisits}</td><td>${h.countVisitsPage}</td><td>${h.countHits}</td><td>${h.lastTimeVisits}</td></tr>
</c:if></c:forEach>
</table>

<h2><cms:i18n key="extstatisticspage.robots"/></h2>
<table class="list">
<tr><th><cms:i18n key="extstatisticspage.robot"/></th><th><cms:i18n key="extstatisticspage.visits"/></th><th><cms:i18n key="extstatisticspage.pages"/></th><th><cms:i18n key="statisticspage.hits"/></th><th><cms:i18n key="extstatisticspage.lastvisit"/></th></tr>
<c:forEach var="h" items="${robots}"><c:if test="${not empty h}">
<tr><td><c:out value="${h.host}"/></td><td>${h.countVisits}</td><td>${h.countVisitsPage}</td><td>${h.countHits}</td><td>${h.lastTimeVisits}</td></tr>
</c:if></c:forEach>
</table>

<h2><cms:i18n key="extstatisticspage.typicalpaths"/></h2>
<table class="list">
<tr><th><cms:i18n key="extstatisticspage.path"/></th><th><cms:i18n key="extstatisticspage.visits"/></th></tr>
<c:forEach var="t" items="${typicalpaths}"><tr><td><c:out value="${t.host}"/></td><td>${t.countVisits}</td></tr></c:forEach>
</table>

<c:forEach var="part" items="firstpages,duration,referer">
<h2><cms:i18n key="extstatisticspage.${part}"/></h2>
<table class="list">
<tr><th></th><th><cms:i18n key="statisticspage.hits"/></th><th>%</th></tr>
<c:forEach var="row" items="${requestScope[part]}"><c:if test="${not empty row}">
<tr><td><c:out value="${row.description}"/></td><td>${row.counterInHits}</td><td>${row.counterInPercent}</td></tr>
</c:if></c:forEach>
</table>
</c:forEach>

<h2><cms:i18n key="extstatisticspage.languages"/></h2>
<table class="list">
<tr><th><cms:i18n key="extstatisticspage.language"/></th><th><cms:i18n key="extstatisticspage.visits"/></th><th><cms:i18n key="extstatisticspage.pages"/></th><th><cms:i18n key="statisticspage.hits"/></th></tr>
<c:forEach var="l" items="${languages}"><tr><td><c:out value="${l.language}"/></td><td>${l.countVisits}</td><td>${l.countVisitsPage}</td><td>${l.countHits}</td></tr></c:forEach>
</table>

<h2><cms:i18n key="extstatisticspage.statbyyear"/></h2>
<table class="list">
<tr><th><cms:i18n key="extstatisticspage.year"/></th><th><cms:i18n key="extstatisticspage.visitorscount"/></th><th><cms:i18n key="extstatisticspage.visits"/></th><th><cms:i18n key="extstatisticspage.pages"/></th><th><cms:i18n key="statisticspage.hits"/></th></tr>
<c:forEach var="y" items="${statbyyear}"><tr><td>${y.year}</td><td>${y.totalUniqueHosts}</td><td>${y.countVisits}</td><td>${y.countVisitsPage}</td><td>${y.countHits}</td></tr></c:forEach>
</table>
</body>
</html>
