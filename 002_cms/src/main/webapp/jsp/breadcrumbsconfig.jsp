<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="breadcrumbsconfigpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="breadcrumbsconfigpage.title"/></h1>
<c:set var="m" value="${sessionScope.module}"/>
<form action="savemoduleconfiguration.do" method="post">
<table class="form">
<tr><th><cms:i18n key="breadcrumbsconfigpage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="breadcrumbsconfigpage.namesize"/></th><td><input type="text" name="nameSize" value="${m.nameSize}"></td></tr>
<tr><th><cms:i18n key="breadcrumbsconfigpage.divider"/></th><td><input type="text" name="dividingSymbol" value="<c:out value='${m.getDividingSymbol(false)}'/>"></td></tr>
<tr><th><cms:i18n key="breadcrumbsconfigpage.mainpage"/></th><td><input type="text" name="mainPageName" value="<c:out value='${m.getMainPageName(false)}'/>"></td></tr>
<tr><th><cms:i18n key="breadcrumbsconfigpage.style"/></th><td><textarea name="personal___Reference___Style" rows="3" cols="60"><c:out value="${m.getReferenceStyle(false)}"/></textarea></td></tr>
</table>
<input type="submit" value="<cms:i18n key='breadcrumbsconfigpage.save'/>"> <a href="modules.do"><cms:i18n key="breadcrumbsconfigpage.cancel"/></a>
</form>
</body>
</html>
