<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="languagespage.imagetitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="languagespage.imagetitle"/></h1>
<form action="languagesmodule.do" method="post">
<input type="hidden" name="mode" value="ok">
<cms:i18n key="languagespage.resourceid"/> <input type="text" name="rid">
<input type="submit" value="<cms:i18n key='languagespage.ok'/>">
</form>
</body>
</html>
