<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="choosemodulepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="choosemodulepage.title"/></h1>
<form action="createmodule.do" method="post">
<input type="hidden" name="mid" value="0">
<table class="form">
<c:forEach var="n" items="${names}" varStatus="s">
<tr><td><input type="radio" name="type" value="${n}"<c:if test="${s.first}"> checked</c:if>></td><td><c:out value="${typedescription[s.index]}"/></td></tr>
</c:forEach>
</table>
<input type="submit" value="<cms:i18n key='choosemodulepage.next'/>">
<a href="modules.do"><cms:i18n key="choosemodulepage.cancel"/></a>
</form>
</body>
</html>
