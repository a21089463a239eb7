<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="licensepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="licensepage.title"/></h1>
${message}
<p><cms:i18n key="licensepage.text"/></p>
<form action="commitinstall.do" method="post">
<cms:i18n key="licensepage.number"/>
<input type="text" name="license" size="40">
<input type="submit" value="<cms:i18n key="licensepage.next"/>">
</form>
</body>
</html>
