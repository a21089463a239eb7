<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="bannerpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="bannerpage.title"/></h1>
<form action="savemoduleconfiguration.do" method="post">
<table class="form">
<tr><th><cms:i18n key="bannerpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="bannerpage.code"/></th><td><textarea name="codeBannerSystem" rows="6"><c:out value="${module.codeBannerSystem}"/></textarea></td></tr>
</table>
<input type="submit" value="<cms:i18n key="bannerpage.save"/>">
</form>
</body>
</html>
