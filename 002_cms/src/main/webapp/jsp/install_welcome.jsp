<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<%-- no language is chosen yet: the texts are shown in the first one that the bundles hold --%>
<c:set var="page_language" value="${languages[0]}" scope="request"/>
<html>
<head>
<title><cms:i18n key="installwelcomepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="installwelcomepage.title"/></h1>
<p><cms:i18n key="installwelcomepage.text"/></p>
<form action="backoffice" method="get">
<cms:i18n key="installwelcomepage.language"/>
<select name="language">
<c:forEach var="language" items="${languages}">
<option value="${language}">${language}</option>
</c:forEach>
</select>
<input type="submit" value="<cms:i18n key="installwelcomepage.next"/>">
</form>
</body>
</html>
