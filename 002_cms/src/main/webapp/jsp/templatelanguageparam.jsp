<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="templatelanguagepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/>: <c:out value="${template.name}"/> (${sessionScope.temp_language})</h1>
<p class="error">${errormsg}</p>
<form action="savetemplatelanguage.do" method="post">
<c:if test="${newtemplate == 'true'}">
<input type="hidden" name="language" value="${sessionScope.temp_language}">
<input type="hidden" name="create" value="true">
</c:if>
<table class="form">
<tr><th><cms:i18n key="templateparampage.notes"/></th><td><textarea name="notes" rows="3" cols="40"><c:out value="${template.notes}"/></textarea></td></tr>
<tr><th><cms:i18n key="templateparampage.draft"/></th><td><select name="status">
<option value="true"<c:if test="${template.draft}"> selected</c:if>><cms:i18n key="templateparampage.yes"/></option>
<option value="false"<c:if test="${not template.draft}"> selected</c:if>><cms:i18n key="templateparampage.no"/></option>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="templateparampage.save"/>">
<a href="templatelanguage.do"><cms:i18n key="templateparampage.cancel"/></a>
</form>
</body>
</html>
