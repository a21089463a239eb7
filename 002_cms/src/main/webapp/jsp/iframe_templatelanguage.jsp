<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="templatelanguagepage.language"/></th><th><cms:i18n key="templatespage.name"/></th><th></th></tr>
<c:forEach var="t" items="${templateslist}">
<tr>
<td>${t.language}</td>
<td><c:out value="${t.name}"/></td>
<td>
<a href="edittemplate.do?tid=${t.id}&amp;language=${t.language}" target="_top"><cms:i18n key="templatespage.edit"/></a>
<a href="tlanguageparam.do?language=${t.language}&amp;edit=true" target="_top"><cms:i18n key="templatespage.params"/></a>
<a href="viewtemplate.do?tid=${t.id}&amp;language=${t.language}" target="_blank"><cms:i18n key="templatespage.view"/></a>
<form action="deletetemplatelanguage.do" method="post" target="_top"><input type="hidden" name="tid" value="${t.id}"><input type="hidden" name="language" value="${t.language}"><input type="submit" value="<cms:i18n key="templatespage.delete"/>"></form>
</td>
</tr>
</c:forEach>
<c:if test="${empty templateslist}"><tr><td colspan="3"><cms:i18n key="templatelanguagepage.none"/></td></tr></c:if>
</table>
</body>
</html>
