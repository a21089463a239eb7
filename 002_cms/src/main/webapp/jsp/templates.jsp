<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="templatespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="templatespage.title"/></h1>
<p><a href="tparam.do?tid=0&amp;newtemplate=true"><cms:i18n key="templatespage.new"/></a></p>
<form action="uploadtemplate.do" method="post" enctype="multipart/form-data">
<input type="hidden" name="sectionID" value="${sectionID}">
<table class="form">
<tr><th><cms:i18n key="templatespage.zipfile"/></th><td><input type="file" name="file"></td></tr>
<tr><th><cms:i18n key="templatelanguagepage.zip"/></th><td><input type="checkbox" name="zip" value="true" checked></td></tr>
<tr><th><cms:i18n key="templatespage.resourcesin"/></th><td><c:out value="${section}"/></td></tr>
<tr><th><cms:i18n key="templatespage.byname"/></th><td><input type="checkbox" name="byname" value="true"></td></tr>
<tr><th><cms:i18n key="templatespage.bycontent"/></th><td><input type="checkbox" name="bycontent" value="true"></td></tr>
<tr><th><cms:i18n key="templatespage.script"/></th><td><input type="checkbox" name="script" value="true"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="templatespage.upload"/>">
</form>
<iframe name="list" src="templateslist.do?<cms:random/>"></iframe>
</body>
</html>
