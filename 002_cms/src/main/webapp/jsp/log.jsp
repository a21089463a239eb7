<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="logpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="logpage.title"/></h1>
<form action="log.do" method="post" target="log">
<table class="form">
<tr><th><cms:i18n key="logpage.from"/></th><td><input type="text" name="fromdate" value="<c:out value="${fromdate}"/>"> <input type="text" name="fromtime" value="<c:out value="${fromtime}"/>"></td></tr>
<tr><th><cms:i18n key="logpage.to"/></th><td><input type="text" name="todate" value="<c:out value="${todate}"/>"> <input type="text" name="totime" value="<c:out value="${totime}"/>"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="logpage.show"/>">
</form>
<iframe name="log" src="log.do?empty=1"></iframe>
</body>
</html>
