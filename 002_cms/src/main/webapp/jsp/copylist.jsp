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
<tr><th><cms:i18n key="copymovepage.remaining"/></th></tr>
<c:forEach var="e" items="${sessionScope.copylist}">
<tr><td><c:out value="${e.name}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
