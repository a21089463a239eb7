<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="moduleslanguagespage.language"/></th></tr>
<c:forEach var="l" items="${languages}"><tr><td><c:out value="${l}"/></td></tr></c:forEach>
<c:if test="${empty languages}"><tr><td><cms:i18n key="moduleslanguagespage.nolanguages"/></td></tr></c:if>
</table>
</body>
</html>
