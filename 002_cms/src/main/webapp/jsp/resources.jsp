<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="resourcespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="resourcespage.title"/></h1>
<p><a href="newresource.do"><cms:i18n key="resourcespage.newtext"/></a>
<a href="searchresource.do?mode=resource"><cms:i18n key="resourcespage.search"/></a></p>
<h2><cms:i18n key="resourcespage.folders"/></h2>
<iframe name="tree" src="tree.do?<cms:random/>"></iframe>
<iframe name="list" src="resourceslist.do?id=${empty sessionScope.curdir ? sessionScope.user.siteId : sessionScope.curdir.id}&amp;<cms:random/>"></iframe>
</body>
</html>
