<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="newresourcepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="newresourcepage.title"/></h1>
<form action="editresource.do" method="post">
<table class="form">
<tr><th><cms:i18n key="resourcespage.name"/></th><td><input type="text" name="resourcename"></td></tr>
<tr><th><cms:i18n key="resourcespage.filename"/></th><td><input type="text" name="filename"></td></tr>
<tr><th><cms:i18n key="resourcespage.type"/></th><td><select name="resourcetype">
<c:forEach var="type" items="${iterator}"><option value="${type}">${type}</option></c:forEach>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="newresourcepage.next"/>">
<a href="resources.do"><cms:i18n key="templateparampage.cancel"/></a>
</form>
</body>
</html>
