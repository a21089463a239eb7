<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<form action="addsectionrealization.do" method="post" target="list">
<table class="form">
<tr><th><cms:i18n key="sectionlangspage.language"/></th><td><select name="lang">
<c:forEach var="l" items="${languages}"><option value="${l}">${l}</option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="sectionlangspage.name"/></th><td><input type="text" name="realization"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="sectionlangspage.add"/>">
</form>
<iframe name="list" src="sectionlanguagerealizationlist.do?<cms:random/>"></iframe>
<p><a href="<c:out value="${pageContext.request.contextPath}${returnaction}"/>"><cms:i18n key="sectionlangspage.back"/></a></p>
</body>
</html>
