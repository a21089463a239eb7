<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="selecteditorspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="selecteditorspage.title"/>: <c:out value="${pagename}"/></h1>
<p><cms:i18n key="selecteditorspage.text"/></p>
<iframe name="list" src="selecteditorslist.do?pid=${pid}&amp;language=<c:out value="${language}"/>&amp;<cms:random/>"></iframe>
<form action="selecteditors.do" method="post">
<input type="hidden" name="pid" value="${pid}">
<input type="hidden" name="language" value="<c:out value="${language}"/>">
<input type="submit" name="cancel" value="<cms:i18n key="selecteditorspage.cancel"/>">
</form>
</body>
</html>
