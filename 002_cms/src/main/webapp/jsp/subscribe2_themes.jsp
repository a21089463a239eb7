<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="subscribe2page.themes"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="subscribe2page.themes"/>: <c:out value="${module.name}"/></h1>
<p><a href="subscribe2config.do?mode=addtheme"><cms:i18n key="subscribe2page.addtheme"/></a></p>
<iframe name="list" src="subscribe2config.do?mode=ifr_list&amp;<cms:random/>"></iframe>
<form action="savemoduleconfiguration.do" method="post">
<input type="submit" value="<cms:i18n key="subscribe2page.save"/>">
</form>
</body>
</html>
