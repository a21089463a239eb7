<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="v" value="${sessionScope.editinguser}"/>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<form action="commitvisitors.do" method="post">
<input type="hidden" name="gid" value="${v.id}">
<table class="form">
<tr><th><cms:i18n key="visitorsattrpage.login"/></th><td><input type="text" name="login" value="<c:out value="${v.login}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.password"/></th><td><input type="password" name="passwd" value="<c:out value="${v.password}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.firstname"/></th><td><input type="text" name="firstname" value="<c:out value="${v.firstName}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.middlename"/></th><td><input type="text" name="middlename" value="<c:out value="${v.middleName}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.lastname"/></th><td><input type="text" name="lastname" value="<c:out value="${v.lastName}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.gender"/></th><td><select name="gender">
<option value="1"<c:if test="${v.sex == 1}"> selected</c:if>><cms:i18n key="visitorsattrpage.male"/></option>
<option value="0"<c:if test="${v.sex != 1}"> selected</c:if>><cms:i18n key="visitorsattrpage.female"/></option>
</select></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.email"/></th><td><input type="text" name="email" value="<c:out value="${v.email}"/>"></td></tr>
<tr><th><cms:i18n key="visitorsattrpage.enabled"/></th><td><input type="checkbox" name="enabled" value="true"<c:if test="${v.enabled}"> checked</c:if>></td></tr>
</table>
<input type="submit" value="<cms:i18n key="visitorsattrpage.save"/>">
<a href="visitors.do"><cms:i18n key="visitorsattrpage.cancel"/></a>
</form>
</body>
</html>
