<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="calendarpage.sourcetitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="calendarpage.sourcetitle"/></h1>
<table>
<tr><th><cms:i18n key="calendarpage.site"/></th><th><cms:i18n key="calendarpage.chosen"/></th></tr>
<tr><td><iframe name="select" src="editcalendardatalist.do?id=${sessionScope.user.siteId}&<cms:random/>"></iframe></td>
<td><iframe name="select2" src="editcalendarselect.do?<cms:random/>"></iframe></td></tr>
</table>
</body>
</html>
