<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="guestspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="guestspage.title"/></h1>
<c:set var="filter" value="${sessionScope.guestfilter}"/>
<form action="filterguests.do" method="post" target="list">
<table class="form">
<tr><th><cms:i18n key="userspage.login"/></th><td><input type="text" name="loginfilter" value="<c:out value="${filter.login}"/>"></td>
<th><cms:i18n key="userspage.name"/></th><td><input type="text" name="namefilter" value="<c:out value="${filter.name}"/>"></td>
<th><cms:i18n key="userspage.enabled"/></th><td><select name="enablefilter">
<option value="-1"><cms:i18n key="userspage.all"/></option>
<option value="1"<c:if test="${filter.enable == 1}"> selected</c:if>><cms:i18n key="userspage.yes"/></option>
<option value="0"<c:if test="${filter.enable == 0}"> selected</c:if>><cms:i18n key="userspage.no"/></option>
</select></td>
<td><input type="submit" name="status" value="<cms:i18n key="userspage.apply"/>">
<input type="submit" value="<cms:i18n key="userspage.filteronoff"/>"></td></tr>
</table>
</form>
<iframe name="list" src="guestslist.do?<cms:random/>"></iframe>
</body>
</html>
