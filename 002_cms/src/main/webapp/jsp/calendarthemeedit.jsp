<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="calendarpage.themetitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="calendarpage.themetitle"/>: <c:out value="${cssFile}"/></h1>
<form action="calendarthemeedit.do" method="post">
<input type="hidden" name="theme" value="<c:out value='${cssFile}'/>">
<textarea name="cssText" rows="20" cols="80">${cssText}</textarea><br>
<button type="submit" name="mode" value="save"><cms:i18n key="calendarpage.save"/></button> <button type="submit" name="mode" value="cancel"><cms:i18n key="calendarpage.cancel"/></button>
</form>
</body>
</html>
