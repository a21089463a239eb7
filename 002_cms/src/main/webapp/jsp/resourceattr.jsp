<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/>: <c:out value="${resource.name}"/></h1>
<p class="error">${errormsg}</p>
<form action="changeresourceattr.do" method="post">
<input type="hidden" name="rid" value="${resource.id}">
<table class="form">
<tr><th><cms:i18n key="resourcespage.name"/></th><td><input type="text" name="resourcename" value="<c:out value="${resource.name}"/>"></td></tr>
<tr><th><cms:i18n key="resourcespage.filename"/></th><td><input type="text" name="filename" value="<c:out value="${resource.filename}"/>"></td></tr>
<tr><th><cms:i18n key="resourcespage.type"/></th><td><select name="resourcetype">
<c:forEach var="type" items="${iterator}"><option value="${type}"<c:if test="${type == resource.type}"> selected</c:if>>${type}</option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="resourceattrpage.system"/></th><td><input type="checkbox" name="issystem" value="true"<c:if test="${resource.system}"> checked</c:if>></td></tr>
</table>
<input type="submit" value="<cms:i18n key="templateparampage.save"/>">
<a href="resources.do"><cms:i18n key="templateparampage.cancel"/></a>
</form>
<h2><cms:i18n key="resourceattrpage.replace"/></h2>
<form action="uploadresource.do?id=${resource.parentId}&amp;update=true&amp;resid=${resource.id}" method="post" enctype="multipart/form-data">
<input type="file" name="file">
<input type="submit" value="<cms:i18n key="resourcespage.upload"/>">
</form>
</body>
</html>
