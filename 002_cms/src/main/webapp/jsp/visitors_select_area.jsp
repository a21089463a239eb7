<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="act" value="${sessionScope.menu.activeSubmenu == 2 ? 'visitors.do' : 'visitorsgroups.do'}"/>
<html>
<head>
<title><cms:i18n key="visitorsmanagementpage.addarea"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="visitorsmanagementpage.addarea"/>: <c:out value="${editUser.name}"/></h1>
<p><cms:i18n key="visitorsselectareapage.choose"/></p>
<iframe name="tree" src="${act}?visitor_mode=tree&amp;<cms:random/>"></iframe>
<form action="${act}" method="post">
<input type="hidden" name="visitor_mode" value="add_ar">
<input type="hidden" name="gid" value="${editUser.id}">
<input type="hidden" name="selected" value="${editUser.id}">
<input type="hidden" name="mid" value="">
<input type="submit" value="<cms:i18n key="visitorsselectareapage.add"/>">
<a href="${act}?selected=${editUser.id}"><cms:i18n key="visitorsattrpage.cancel"/></a>
</form>
</body>
</html>
