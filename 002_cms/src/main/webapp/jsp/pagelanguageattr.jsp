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
<p class="error">${errormsg}</p>
<c:set var="part" value="${sessionScope.exml}"/>
<form action="changepagelanguageattr.do" method="post">
<input type="hidden" name="newpage" value="${newpage}">
<input type="hidden" name="language" value="<c:out value="${language}"/>">
<table class="form">
<c:if test="${newpage == 'true'}">
<tr><th><cms:i18n key="pagelanguagepage.language"/></th><td><select name="slanguage">
<c:forEach var="l" items="${languages}"><option value="${l}">${l}</option></c:forEach>
</select></td></tr>
</c:if>
<c:if test="${newpage != 'true'}"><tr><th><cms:i18n key="pagelanguagepage.language"/></th><td><c:out value="${language}"/></td></tr></c:if>
<tr><th><cms:i18n key="pageattrpage.name"/></th><td><input type="text" name="name" value="<c:out value="${part.name}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.title"/></th><td><input type="text" name="title" value="<c:out value="${part.title}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.datefrom"/> (${dateformat})</th><td><input type="text" name="datefrom" value="<c:out value="${termfrom}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.datetill"/> (${dateformat})</th><td><input type="text" name="datetill" value="<c:out value="${termtill}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.publicity"/></th><td><input type="checkbox" name="publicity" value="true"<c:if test="${part.status}"> checked</c:if>></td></tr>
<c:if test="${hassummary}"><tr><th><cms:i18n key="pageattrpage.summary"/></th><td><textarea name="summary" rows="4" cols="60"><c:out value="${part.summary}"/></textarea></td></tr></c:if>
<c:if test="${image != -1}"><tr><th><cms:i18n key="pageattrpage.image"/></th><td><img src="../rsview?id=${image}" alt=""></td></tr></c:if>
</table>
<input type="submit" value="<cms:i18n key="pageattrpage.save"/>">
<a href="pagelanguage.do"><cms:i18n key="pageattrpage.cancel"/></a>
</form>
</body>
</html>
