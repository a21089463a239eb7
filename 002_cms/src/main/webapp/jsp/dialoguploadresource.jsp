<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="resourcespage.upload"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<h1><cms:i18n key="resourcespage.upload"/></h1>
<c:set var="folder" value="${empty sessionScope.curdir ? sessionScope.user.siteId : sessionScope.curdir.id}"/>
<form action="uploadresource.do?id=${folder}&amp;loadresourcefromeditor=true" method="post" enctype="multipart/form-data">
<cms:i18n key="resourcespage.folder"/>: <c:out value="${empty sessionScope.curdir ? '' : sessionScope.curdir.name}"/><br>
<input type="file" name="file">
<input type="submit" value="<cms:i18n key="resourcespage.upload"/>">
</form>
</body>
</html>
