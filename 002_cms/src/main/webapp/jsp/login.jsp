<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="loginpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="loginpage.title"/></h1>
<p class="message">${message}</p>
<form action="${unsecured}" method="post">
<table class="form">
<tr><th><cms:i18n key="loginpage.login"/></th><td><input type="text" name="_login"></td></tr>
<tr><th><cms:i18n key="loginpage.password"/></th><td><input type="password" name="_passwd"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="loginpage.submit"/>">
</form>
<p><cms:i18n key="loginpage.edition"/> ${systemVersion}, <cms:i18n key="loginpage.build"/> ${buildNumber}</p>
</body>
</html>
