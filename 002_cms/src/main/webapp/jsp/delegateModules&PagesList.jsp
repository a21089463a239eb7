<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="delegatepage.module"/></th><th><cms:i18n key="delegatepage.type"/></th></tr>
<c:forEach var="u" items="${units}"><tr><td><c:out value="${u.name}"/></td><td><c:out value="${u.type}"/></td></tr></c:forEach>
</table>
<table class="list">
<tr><th><cms:i18n key="delegatepage.page"/></th><th><cms:i18n key="delegatepage.section"/></th></tr>
<c:forEach var="p" items="${pageslist}"><tr><td><c:out value="${p.name}"/></td><td><c:out value="${p.section}"/></td></tr></c:forEach>
</table>
</body>
</html>
