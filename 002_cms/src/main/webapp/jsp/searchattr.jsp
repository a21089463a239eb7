<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="searchpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="searchpage.title"/></h1>
<form action="searchselecttemplate.do" method="post">
<input type="hidden" name="buttonType" value="0">
<table class="form">
<tr><th><cms:i18n key="searchpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="searchpage.button"/></th><td><input type="text" name="findButtonName" value="<c:out value="${module.findButtonName}"/>"></td></tr>
<tr><th><cms:i18n key="searchpage.count"/></th><td><input type="text" name="pagesResultCount" value="${module.pagesResultCount}"></td></tr>
<tr><th><cms:i18n key="searchpage.result"/></th><td><input type="text" name="resultString" value="<c:out value="${module.resultString}"/>"></td></tr>
<tr><th><cms:i18n key="searchpage.notfound"/></th><td><input type="text" name="pageNotFound" value="<c:out value="${module.pagesNotFound}"/>"></td></tr>
<tr><th><cms:i18n key="searchpage.page"/></th><td><c:out value="${module.outputTemplateName}"/> <input type="submit" value="<cms:i18n key="searchpage.choose"/>"></td></tr>
</table>
<input type="submit" formaction="searchpreview.do" value="<cms:i18n key="searchpage.preview"/>">
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="searchpage.save"/>">
</form>
</body>
</html>
