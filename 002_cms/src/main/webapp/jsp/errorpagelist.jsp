<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<c:if test="${sessionScope.pagesfilter.isActive()}"><p class="message"><cms:i18n key="errorpagepage.filteron"/></p></c:if>
<table class="list">
<tr><th><a href="errorpagefilter.do?col=0"><cms:i18n key="errorpagepage.name"/></a></th>
<th><a href="errorpagefilter.do?col=1"><cms:i18n key="errorpagepage.section"/></a></th>
<th><a href="errorpagefilter.do?col=2"><cms:i18n key="errorpagepage.author"/></a></th>
<th><a href="errorpagefilter.do?col=3"><cms:i18n key="errorpagepage.status"/></a></th><th></th></tr>
<c:forEach var="p" items="${pageslist}">
<tr><td><c:out value="${p.name}"/></td><td><c:out value="${p.section}"/></td><td><c:out value="${p.author}"/></td><td><c:out value="${p.status}"/></td>
<td><a href="errorpageselect.do?id=${p.id}" target="_top"><cms:i18n key="errorpagepage.choose"/></a></td></tr>
</c:forEach>
<c:if test="${empty pageslist}"><tr><td colspan="5"><cms:i18n key="errorpagepage.nopages"/></td></tr></c:if>
</table>
</body>
</html>
