<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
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
<form action="commituser.do" method="post">
<input type="hidden" name="mark" value="advanced">
<table class="form">
<tr><th><cms:i18n key="useradvancedoptionspage.position"/></th><td><input type="text" name="position" value="<c:out value="${eu.post}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.department"/></th><td><input type="text" name="dep" value="<c:out value="${eu.deparment}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.organization"/></th><td><input type="text" name="org" value="<c:out value="${eu.organization}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.chief"/></th><td><input type="text" name="chief" value="<c:out value="${eu.chief}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.deputy"/></th><td><input type="text" name="deputy" value="<c:out value="${eu.deputy}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.workphone"/></th><td><input type="text" name="wfone" value="<c:out value="${eu.workPhone}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.mobilephone"/></th><td><input type="text" name="mfone" value="<c:out value="${eu.mobilePhone}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.homephone"/></th><td><input type="text" name="hfone" value="<c:out value="${eu.homePhone}"/>"></td></tr>
<tr><th><cms:i18n key="useradvancedoptionspage.notes"/></th><td><textarea name="notes" rows="4" cols="40"><c:out value="${eu.notes}"/></textarea></td></tr>
</table>
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<input type="submit" formaction="usermainoptions.do?uid=${eu.id}" value="<cms:i18n key="useradvancedoptionspage.main"/>">
<a href="users.do"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
