<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<form action="deletesectionrealization.do" method="post">
<table class="list">
<tr><th></th><th><cms:i18n key="sectionlangspage.language"/></th><th><cms:i18n key="sectionlangspage.name"/></th></tr>
<c:forEach var="r" items="${realizations}">
<tr><td><input type="checkbox" name="realizations" value="${r.language}"></td><td>${r.language}</td><td><c:out value="${r.realization}"/></td></tr>
</c:forEach>
</table>
<c:if test="${not empty realizations}"><input type="submit" value="<cms:i18n key="sectionlangspage.delete"/>"></c:if>
</form>
</body>
</html>
