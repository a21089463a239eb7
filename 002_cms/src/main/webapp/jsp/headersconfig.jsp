<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="headersconfigpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="headersconfigpage.title"/></h1>
<c:set var="m" value="${sessionScope.module}"/>
<form action="savemoduleconfiguration.do" method="post">
<table class="form">
<tr><th><cms:i18n key="headersconfigpage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="headersconfigpage.descript"/></th><td><select name="descript">
<option value="1"<c:if test="${m.descript == 1}"> selected</c:if>><cms:i18n key="headersconfigpage.caption"/></option>
<option value="2"<c:if test="${m.descript == 2}"> selected</c:if>><cms:i18n key="headersconfigpage.author"/></option>
<option value="3"<c:if test="${m.descript == 3}"> selected</c:if>><cms:i18n key="headersconfigpage.date"/></option>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key='headersconfigpage.save'/>"> <a href="modules.do"><cms:i18n key="headersconfigpage.cancel"/></a>
</form>
</body>
</html>
