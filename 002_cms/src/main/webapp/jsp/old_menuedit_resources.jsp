<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="oldmenupage.imagetitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="oldmenupage.imagetitle"/> <c:out value="${title}"/></h1>
<form action="oldeditmenustyle.do" method="post">
<input type="hidden" name="image" value="true">
<cms:i18n key="oldmenupage.resourceid"/> <input type="text" name="rid">
<input type="submit" value="<cms:i18n key='oldmenupage.ok'/>">
<input type="submit" name="cancelimage" value="<cms:i18n key='oldmenupage.cancel'/>">
</form>
</body>
</html>
