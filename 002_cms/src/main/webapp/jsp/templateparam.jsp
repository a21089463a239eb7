<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="templateparampage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<p class="error">${errormsg}</p>
<form action="savetemplate.do" method="post">
<input type="hidden" name="tid" value="${template.id}">
<c:if test="${newtemplate == 'true'}"><input type="hidden" name="create" value="true"></c:if>
<table class="form">
<tr><th><cms:i18n key="templateparampage.name"/></th><td><input type="text" name="name" value="<c:out value="${template.name}"/>"></td></tr>
<tr><th><cms:i18n key="templateparampage.notes"/></th><td><textarea name="notes" rows="3" cols="40"><c:out value="${template.notes}"/></textarea></td></tr>
<tr><th><cms:i18n key="templateparampage.draft"/></th><td><select name="status">
<option value="true"<c:if test="${template.draft}"> selected</c:if>><cms:i18n key="templateparampage.yes"/></option>
<option value="false"<c:if test="${not template.draft}"> selected</c:if>><cms:i18n key="templateparampage.no"/></option>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="templateparampage.save"/>">
<a href="templates.do"><cms:i18n key="templateparampage.cancel"/></a>
</form>
<c:if test="${not empty templateList}">
<h2><cms:i18n key="templateparampage.existing"/></h2>
<table class="list">
<c:forEach var="t" items="${templateList}"><tr><td><c:out value="${t.name}"/></td></tr></c:forEach>
</table>
</c:if>
</body>
</html>
