<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.logic.Engine" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="printversionpage.template"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="printversionpage.template"/></h1>
<form action="moduleprintversion.do" method="post">
<input type="hidden" name="mode" value="select">
<select name="tid">
<c:forEach var="t" items="${Engine.getInstance().getTemplates(user.siteId)}">
<option value="${t.id}"<c:if test="${t.id == module.templateID}"> selected</c:if>><c:out value="${t.name}"/></option>
</c:forEach>
</select>
<input type="submit" value="<cms:i18n key="printversionpage.choose"/>">
</form>
<p><a href="moduleprintversion.do"><cms:i18n key="printversionpage.back"/></a></p>
</body>
</html>
