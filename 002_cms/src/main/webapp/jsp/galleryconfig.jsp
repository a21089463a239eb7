<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="gallerypage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="gallerypage.title"/></h1>
<form action="savemoduleconfiguration.do" method="post">
<input type="hidden" name="section" value="${module.section}">
<table class="form">
<tr><th><cms:i18n key="gallerypage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="gallerypage.folder"/></th><td><c:out value="${module.sectionName}"/> <input type="submit" formaction="selgalleryfolder.do" value="<cms:i18n key="gallerypage.choose"/>"></td></tr>
<tr><th><cms:i18n key="gallerypage.width"/></th><td><input type="text" name="thumbnailX" value="${module.thumbnailX}"></td></tr>
<tr><th><cms:i18n key="gallerypage.height"/></th><td><input type="text" name="thumbnailY" value="${module.thumbnailY}"></td></tr>
<tr><th><cms:i18n key="gallerypage.perrow"/></th><td><input type="text" name="thumbPerLength" value="${module.thumbPerLength}"></td></tr>
<tr><th><cms:i18n key="gallerypage.rows"/></th><td><input type="text" name="thumbPerHeight" value="${module.thumbPerHeight}"></td></tr>
<tr><th><cms:i18n key="gallerypage.horspace"/></th><td><input type="text" name="horSpace" value="${module.horSpace}"></td></tr>
<tr><th><cms:i18n key="gallerypage.vertspace"/></th><td><input type="text" name="vertSpace" value="${module.vertSpace}"></td></tr>
<tr><th><cms:i18n key="gallerypage.navposition"/></th><td><select name="navposition"><option value="1"<c:if test="${module.navposition == 1}"> selected</c:if>><cms:i18n key="gallerypage.top"/></option><option value="2"<c:if test="${module.navposition == 2}"> selected</c:if>><cms:i18n key="gallerypage.bottom"/></option></select></td></tr>
<tr><th><cms:i18n key="gallerypage.proportional"/></th><td><input type="checkbox" name="proportional" value="true"<c:if test="${module.proportional}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="gallerypage.actonclick"/></th><td><input type="checkbox" name="actOnClick" value="true"<c:if test="${module.actOnClick}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="gallerypage.viewalt"/></th><td><input type="checkbox" name="viewAlt" value="true"<c:if test="${module.viewAlt}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="gallerypage.bmonly"/></th><td><input type="checkbox" name="bmonly" value="true"<c:if test="${module.bmonly}"> checked</c:if>></td></tr>
</table>
<input type="submit" value="<cms:i18n key="gallerypage.save"/>">
</form>
</body>
</html>
