<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:set var="attr" value="${sessionScope.attr}"/>
<form action="languagesmodule.do?mode=iframe2" method="post">
<c:if test="${not empty attr}">
<table class="form">
<tr><th><cms:i18n key="languagespage.row"/></th><td><select name="current">
<c:forEach var="l" items="${sessionScope.module.languages}" varStatus="s"><option value="${s.index}"<c:if test="${s.index == sessionScope.oldcurrent}"> selected</c:if>>${s.index + 1}</option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="languagespage.rowtitle"/></th><td><input type="text" name="title" value="<c:out value='${attr[0]}'/>"></td></tr>
<tr><th><cms:i18n key="languagespage.code"/></th><td><select name="languagesel">
<c:forEach var="o" items="${languages}"><option value="${o[0]}"<c:if test="${o[0] == attr[1]}"> selected</c:if>><c:out value="${o[1]}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="languagespage.image"/></th><td><input type="text" name="image" value="<c:out value='${attr[2]}'/>">
<button type="submit" formaction="languagesmodule.do?mode=image" formtarget="_top"><cms:i18n key="languagespage.chooseimage"/></button></td></tr>
</table>
<input type="submit" value="<cms:i18n key='languagespage.apply'/>">
</c:if>
<button type="submit" formaction="languagesmodule.do?mode=add" formtarget="iframe1"><cms:i18n key="languagespage.add"/></button>
</form>
</body>
</html>
