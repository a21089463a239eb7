<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="templatelanguagepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="templatelanguagepage.title"/>: <c:out value="${sessionScope.tlanguage.name}"/></h1>
<form action="tlanguageparam.do" method="get">
<input type="hidden" name="newtemplate" value="true">
<select name="language">
<c:forEach var="language" items="${languages}"><option value="${language}">${language}</option></c:forEach>
</select>
<input type="submit" value="<cms:i18n key="templatelanguagepage.add"/>">
</form>
<form action="uploadlanguagetemplate.do" method="post" enctype="multipart/form-data">
<input type="hidden" name="sectionID" value="${sessionScope.user.siteId}">
<table class="form">
<tr><th><cms:i18n key="templatelanguagepage.file"/></th><td><input type="file" name="file"></td></tr>
<tr><th><cms:i18n key="templatelanguagepage.language"/></th><td><select name="language">
<c:forEach var="language" items="${languages}"><option value="${language}">${language}</option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="templatelanguagepage.zip"/></th><td><input type="checkbox" name="zip" value="true"></td></tr>
<tr><th><cms:i18n key="templatespage.byname"/></th><td><input type="checkbox" name="byname" value="true"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="templatelanguagepage.upload"/>">
</form>
<p><a href="templates.do"><cms:i18n key="templatelanguagepage.back"/></a></p>
<iframe name="list" src="templateslanguagelist.do?<cms:random/>"></iframe>
</body>
</html>
