<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="sitebackuppage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sitebackuppage.title"/> <c:out value="${siteName}"/></h1>
<form action="backupsite.do" method="post">
<input type="hidden" name="sid" value="<c:out value="${siteId}"/>">
<table class="form">
<tr><th><cms:i18n key="sitebackuppage.filename"/></th><td><input type="text" name="filename" value="site${siteId}.gz"></td></tr>
<tr><th><cms:i18n key="sitebackuppage.action"/></th><td>
<input type="radio" name="action" value="backup" checked> <cms:i18n key="sitebackuppage.backup"/>
<input type="radio" name="action" value="rollback"> <cms:i18n key="sitebackuppage.rollback"/>
</td></tr>
</table>
<input type="submit" value="<cms:i18n key="sitebackuppage.submit"/>">
<a href="sites.do"><cms:i18n key="sitebackuppage.cancel"/></a>
</form>
<h2><cms:i18n key="sitebackuppage.activeusers"/></h2>
<iframe name="list" src="activesiteuserlist.do?sid=<c:out value="${siteId}"/>&<cms:random/>"></iframe>
</body>
</html>
