<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="mainmenupage.profile"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<c:set var="u" value="${sessionScope.user}"/>
<h1><cms:i18n key="mainmenupage.profile"/>: <c:out value="${u.login}"/></h1>
<c:if test="${not empty errormsg}"><p class="error">${errormsg}</p></c:if>
<c:if test="${not empty photoAddress}"><p><img src="${photoAddress}" alt=""></p></c:if>
<form action="commitprofile.do" method="post">
<table class="form">
<c:if test="${canChangePassword}">
<tr><th><cms:i18n key="usermainoptionspage.password"/></th><td><input type="password" name="password" value="<c:out value="${u.password}"/>"></td></tr>
</c:if>
<tr><th><cms:i18n key="usermainoptionspage.firstname"/></th><td><input type="text" name="firstname" value="<c:out value="${u.firstName}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.middlename"/></th><td><input type="text" name="middlename" value="<c:out value="${u.middleName}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.lastname"/></th><td><input type="text" name="lastname" value="<c:out value="${u.lastName}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.gender"/></th><td>
<label><input type="radio" name="gender" value="true"<c:if test="${u.man}"> checked</c:if>><cms:i18n key="usermainoptionspage.male"/></label>
<label><input type="radio" name="gender" value="false"<c:if test="${not u.man}"> checked</c:if>><cms:i18n key="usermainoptionspage.female"/></label></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.email"/></th><td><input type="text" name="email" value="<c:out value="${u.email}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.position"/></th><td><input type="text" name="position" value="<c:out value="${u.post}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.department"/></th><td><input type="text" name="dep" value="<c:out value="${u.deparment}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.organization"/></th><td><input type="text" name="org" value="<c:out value="${u.organization}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.chief"/></th><td><input type="text" name="chief" value="<c:out value="${u.chief}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.deputy"/></th><td><input type="text" name="deputy" value="<c:out value="${u.deputy}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.workphone"/></th><td><input type="text" name="wfone" value="<c:out value="${u.workPhone}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.mobilephone"/></th><td><input type="text" name="mfone" value="<c:out value="${u.mobilePhone}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.homephone"/></th><td><input type="text" name="hfone" value="<c:out value="${u.homePhone}"/>"></td></tr>
<tr><th><cms:i18n key="profilepage.language"/></th><td><input type="text" name="language" value="<c:out value="${u.language}"/>"></td></tr>
<tr><th><cms:i18n key="profilepage.skin"/></th><td><select name="skin">
<c:forEach var="s" items="${skins}"><option value="${s}"<c:if test="${s == u.skin}"> selected</c:if>>${s}</option></c:forEach>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
</form>
</body>
</html>
