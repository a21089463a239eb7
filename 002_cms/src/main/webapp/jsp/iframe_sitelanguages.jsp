<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<form action="deletesiterealization.do" method="post">
<table class="list">
<tr><th></th><th><cms:i18n key="sitelanguagespage.language"/></th></tr>
<c:forEach var="l" items="${languages}">
<tr><td><input type="checkbox" name="lang" value="${l}"></td><td>${l}</td></tr>
</c:forEach>
<c:if test="${empty languages}"><tr><td colspan="2"><cms:i18n key="sitelanguagespage.none"/></td></tr></c:if>
</table>
<c:if test="${not empty languages}"><input type="submit" value="<cms:i18n key="sitelanguagespage.delete"/>"></c:if>
</form>
</body>
</html>
