<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="printversionpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="printversionpage.title"/></h1>
<form action="moduleprintversion.do" method="post">
<input type="hidden" name="templateid" value="<c:out value="${module.templateID}"/>">
<input type="hidden" name="templatename" value="<c:out value="${module.templateName}"/>">
<table class="form">
<tr><th><cms:i18n key="printversionpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="printversionpage.description"/></th><td><input type="text" name="description" value="<c:out value="${module.description}"/>"></td></tr>
<tr><th><cms:i18n key="printversionpage.style"/></th><td><textarea name="printVersionStyle" rows="3"><c:out value="${module.getPrintVersionStyle(false)}"/></textarea></td></tr>
<tr><th><cms:i18n key="printversionpage.regions"/></th><td><input type="text" name="regionname" value="<c:out value="${module.regionName}"/>"></td></tr>
<tr><th><cms:i18n key="printversionpage.image"/></th><td><c:out value="${module.imageName}"/> <a href="moduleprintversion.do?mode=resource"><cms:i18n key="printversionpage.choose"/></a></td></tr>
<tr><th><cms:i18n key="printversionpage.template"/></th><td><c:out value="${module.templateName}"/> <button type="submit" name="mode" value="template"><cms:i18n key="printversionpage.choose"/></button></td></tr>
</table>
<button type="submit" name="mode" value="preview"><cms:i18n key="printversionpage.preview"/></button>
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="printversionpage.save"/>">
</form>
</body>
</html>
