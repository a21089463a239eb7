<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="sitelanguagespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sitelanguagespage.title"/></h1>
<form action="addsiterealization.do" method="post" target="list">
<cms:i18n key="sitelanguagespage.language"/> <input type="text" name="lang" size="5">
<input type="submit" value="<cms:i18n key="sitelanguagespage.add"/>">
</form>
<iframe name="list" src="sitelanguageslist.do?<cms:random/>"></iframe>
<p><a href="sitesettings.do"><cms:i18n key="sitelanguagespage.back"/></a></p>
</body>
</html>
