<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="filter" value="${sessionScope.eventfilter}"/>
<html>
<head>
<title><cms:i18n key="historypage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<script>function openHelp(file, lang, title, message) { if (file) window.open('../help/' + lang + '/' + file, 'help'); else alert(title + ': ' + message); }</script>
<p><a href="javascript:<cms:help bookmark="administration"/>"><cms:i18n key="submenu.help"/></a></p>
<h1><cms:i18n key="historypage.title"/></h1>
<form action="filterhistory.do" method="post" target="list">
<input type="hidden" name="status" value="1">
<table class="form">
<tr><th><cms:i18n key="historypage.user"/></th><td><select name="user">
<option value="0"><cms:i18n key="historypage.all"/></option>
<c:forEach var="u" items="${users}"><option value="${u.id}"<c:if test="${u.id == filter.userId}"> selected</c:if>><c:out value="${u.name}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="historypage.event"/></th><td><select name="event">
<option value="-1"><cms:i18n key="historypage.all"/></option>
<c:forEach var="e" items="${events}" varStatus="s"><option value="${s.index + 1}"<c:if test="${s.index + 1 == filter.eventId}"> selected</c:if>><c:out value="${e}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="historypage.from"/></th><td><input type="text" name="from" value="<c:out value="${filter.formatedFrom}"/>"></td></tr>
<tr><th><cms:i18n key="historypage.to"/></th><td><input type="text" name="to" value="<c:out value="${filter.formatedTo}"/>"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="historypage.filter"/>">
</form>
<form action="filterhistory.do" method="post" target="list">
<input type="hidden" name="user" value="${filter.userId}">
<input type="hidden" name="event" value="${filter.eventId}">
<input type="hidden" name="from" value="<c:out value="${filter.formatedFrom}"/>">
<input type="hidden" name="to" value="<c:out value="${filter.formatedTo}"/>">
<input type="submit" value="<cms:i18n key="historypage.onoff"/>"></form>
<form action="actionlogclear.do" method="post" target="list"><input type="submit" value="<cms:i18n key="historypage.clear"/>"></form>
<iframe name="list" src="actionloglist.do?<cms:random/>"></iframe>
</body>
</html>
