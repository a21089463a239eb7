<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="notfoundpage.title"/></title>
</head>
<body>
<h1><cms:i18n key="notfoundpage.title"/></h1>
<p><cms:i18n key="notfoundpage.text"/></p>
</body>
</html>
