<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:if test="${sessionScope.pagesfilter.isActive()}"><p class="message"><cms:i18n key="pagespage.filteron"/></p></c:if>
<table class="list">
<tr><th><a href="filterpage.do?col=0"><cms:i18n key="pagespage.name"/></a></th>
<th><a href="filterpage.do?col=1"><cms:i18n key="pagespage.section"/></a></th>
<th><a href="filterpage.do?col=2"><cms:i18n key="pagespage.author"/></a></th>
<th><a href="filterpage.do?col=3"><cms:i18n key="pagespage.status"/></a></th>
<th><a href="filterpage.do?col=4"><cms:i18n key="pagespage.available"/></a></th>
<th><a href="filterpage.do?col=5"><cms:i18n key="pagespage.zindex"/></a></th>
<th></th></tr>
<c:forEach var="p" items="${pageslist}">
<tr><td><a href="editpageattr.do?pid=${p.id}" target="_top"><c:out value="${p.name}"/></a></td>
<td><c:out value="${p.section}"/></td><td><c:out value="${p.author}"/></td>
<td><c:out value="${p.status}"/></td><td><c:out value="${p.available}"/></td><td>${p.ZIndex}</td>
<td><a href="viewedit.do?pid=${p.id}" target="_top"><cms:i18n key="pagespage.edit"/></a>
<a href="viewpage.do?pid=${p.id}" target="_top"><cms:i18n key="pagespage.view"/></a>
<a href="pagelanguage.do?pid=${p.id}" target="_top"><cms:i18n key="pagespage.languages"/></a>
<a href="vcs.do?pid=${p.id}" target="_top"><cms:i18n key="pagespage.versions"/></a></td></tr>
</c:forEach>
<c:if test="${empty pageslist}"><tr><td colspan="7"><cms:i18n key="pagespage.nopages"/></td></tr></c:if>
</table>
</body>
</html>
