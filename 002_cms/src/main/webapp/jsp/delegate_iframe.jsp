<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="delegatepage.page"/></th><th><cms:i18n key="delegatepage.module"/></th><th></th></tr>
<c:forEach var="e" items="${sessionScope.module.configuration['delegateTable']}">
<tr><td><c:forEach var="p" items="${pageslist}"><c:if test="${p.id == e.key}"><c:out value="${p.section}"/> / <c:out value="${p.name}"/></c:if></c:forEach> (<c:out value="${e.key}"/>)</td>
<td><c:forEach var="u" items="${units}"><c:if test="${u.id == e.value}"><c:out value="${u.name}"/></c:if></c:forEach> (${e.value})</td>
<td><a href="delegateDelFromTable.do?page_path=<c:out value='${e.key}'/>"><cms:i18n key="delegatepage.remove"/></a></td></tr>
</c:forEach>
</table>
</body>
</html>
