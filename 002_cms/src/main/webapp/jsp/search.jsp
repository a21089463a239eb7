<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="searchpagespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="searchpagespage.title"/></h1>
<form action="searchpages.do" method="post" target="list">
<input type="hidden" name="toframe" value="true">
<input type="hidden" name="searchpages" value="true">
<input type="hidden" name="start" value="true">
<table class="form">
<tr><th><cms:i18n key="searchpagespage.allwords"/></th><td><input type="text" name="all_words" value="<c:out value="${sessionScope.all_words}"/>"></td></tr>
<tr><th><cms:i18n key="searchpagespage.phrase"/></th><td><input type="text" name="phrase" value="<c:out value="${sessionScope.phrase}"/>"></td></tr>
<tr><th><cms:i18n key="searchpagespage.oneword"/></th><td><input type="text" name="one_word" value="<c:out value="${sessionScope.one_word}"/>"></td></tr>
<tr><th><cms:i18n key="searchpagespage.nowords"/></th><td><input type="text" name="no_words" value="<c:out value="${sessionScope.no_words}"/>"></td></tr>
<tr><th><cms:i18n key="searchpagespage.from"/> (${dateformat})</th><td><input type="text" name="from" value="<c:out value="${sessionScope.from}"/>"></td></tr>
<tr><th><cms:i18n key="searchpagespage.till"/> (${dateformat})</th><td><input type="text" name="till" value="<c:out value="${sessionScope.till}"/>"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="searchpagespage.search"/>">
</form>
<iframe name="list" src="searchpages.do?searchpages=true&amp;<cms:random/>"></iframe>
</body>
</html>
