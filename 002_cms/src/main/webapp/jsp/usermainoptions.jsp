<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="userspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<c:set var="eu" value="${sessionScope.editinguser}"/>
<h1><c:out value="${heading}"/></h1>
<c:if test="${not empty errormsg}"><p class="error">${errormsg}</p></c:if>
<fmt:setLocale value="${sessionScope.user.language}"/>
<form action="commituser.do?mark=main" method="post" enctype="multipart/form-data">
<table class="form">
<tr><th><cms:i18n key="usermainoptionspage.role"/></th><td><select name="role">
<c:forEach var="r" items="${availableroles}" varStatus="s"><option value="${r}"<c:if test="${r == eurole}"> selected</c:if>><c:out value="${aroledesc[s.index]}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.login"/></th><td><input type="text" name="login" value="<c:out value="${eu.login}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.password"/></th><td><input type="password" name="passwd" value="<c:out value="${eu.password}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.firstname"/></th><td><input type="text" name="firstname" value="<c:out value="${eu.firstName}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.middlename"/></th><td><input type="text" name="middlename" value="<c:out value="${eu.middleName}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.lastname"/></th><td><input type="text" name="lastname" value="<c:out value="${eu.lastName}"/>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.gender"/></th><td>
<label><input type="radio" name="gender" value="true"<c:if test="${eu.man}"> checked</c:if>><cms:i18n key="usermainoptionspage.male"/></label>
<label><input type="radio" name="gender" value="false"<c:if test="${not eu.man}"> checked</c:if>><cms:i18n key="usermainoptionspage.female"/></label></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.email"/></th><td><input type="text" name="email" value="<c:out value="${eu.email}"/>"></td></tr>
<jsp:useBean id="from" class="java.util.Date"/><jsp:useBean id="till" class="java.util.Date"/>
<c:set target="${from}" property="time" value="${eu.beginActiveDate}"/><c:set target="${till}" property="time" value="${eu.endActiveDate}"/>
<tr><th><cms:i18n key="usermainoptionspage.termfrom"/></th><td><input type="text" name="termfrom" value="<c:if test="${eu.beginActiveDate != 0}"><fmt:formatDate value="${from}" dateStyle="medium"/></c:if>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.termtill"/></th><td><input type="text" name="termtill" value="<c:if test="${eu.endActiveDate != 0}"><fmt:formatDate value="${till}" dateStyle="medium"/></c:if>"></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.enable"/></th><td><input type="checkbox" name="enable" value="true"<c:if test="${eu.canLogon}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="usermainoptionspage.photo"/></th><td>
<c:if test="${sessionScope.userphoto > 0}"><img src="${pageContext.request.contextPath}/resource/id${sessionScope.userphoto}_sid${eu.siteId}" alt=""><br></c:if>
<input type="file" name="photo"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<input type="submit" formaction="useradvancedoptions.do" value="<cms:i18n key="usermainoptionspage.advanced"/>">
<c:if test="${eu.id != 0}"><input type="submit" formaction="uploadphoto.do" value="<cms:i18n key="usermainoptionspage.uploadphoto"/>"></c:if>
<a href="users.do"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
