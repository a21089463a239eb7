<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<table class="list">
<tr><th><cms:i18n key="pagespage.name"/></th><th><cms:i18n key="pagespage.section"/></th><th><cms:i18n key="pagespage.author"/></th>
<th><cms:i18n key="pagespage.status"/></th><th><cms:i18n key="pagespage.available"/></th><th></th></tr>
<c:forEach var="p" items="${pageslist}">
<tr><td><a href="editpageattr.do?pid=${p.id}" target="_top"><c:out value="${p.name}"/></a></td>
<td><c:out value="${p.section}"/></td><td><c:out value="${p.author}"/></td>
<td><c:out value="${p.status}"/></td><td><c:out value="${p.available}"/></td>
<td><a href="viewedit.do?pid=${p.id}" target="_top"><cms:i18n key="pagespage.edit"/></a>
<a href="viewpage.do?pid=${p.id}" target="_top"><cms:i18n key="pagespage.view"/></a></td></tr>
</c:forEach>
<c:if test="${empty pageslist and sessionScope.start == 'true'}"><tr><td colspan="6"><cms:i18n key="searchpagespage.nothing"/></td></tr></c:if>
</table>
</body>
</html>
