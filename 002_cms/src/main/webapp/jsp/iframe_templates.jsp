<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="templatespage.name"/></th><th><cms:i18n key="templatespage.notes"/></th><th><cms:i18n key="templatespage.draft"/></th><th></th></tr>
<c:forEach var="t" items="${templateslist}">
<tr>
<td><c:out value="${t.name}"/></td>
<td><c:out value="${t.notes}"/></td>
<td><c:if test="${t.draft}"><cms:i18n key="templatespage.draft"/></c:if></td>
<td>
<a href="edittemplate.do?tid=${t.id}" target="_top"><cms:i18n key="templatespage.edit"/></a>
<a href="tparam.do?tid=${t.id}&amp;edit=true" target="_top"><cms:i18n key="templatespage.params"/></a>
<a href="templatelanguage.do?tid=${t.id}" target="_top"><cms:i18n key="templatespage.languages"/></a>
<a href="viewtemplate.do?tid=${t.id}" target="_blank"><cms:i18n key="templatespage.view"/></a>
<a href="vcstemplates.do?tid=${t.id}" target="_top"><cms:i18n key="templatespage.versions"/></a>
<form action="deletetemplate.do" method="post" target="_top"><input type="hidden" name="tid" value="${t.id}"><input type="submit" value="<cms:i18n key="templatespage.delete"/>"></form>
</td>
</tr>
</c:forEach>
<c:if test="${empty templateslist}"><tr><td colspan="4"><cms:i18n key="templatespage.notemplates"/></td></tr></c:if>
</table>
</body>
</html>
