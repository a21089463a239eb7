<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="pagelanguagepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="pagelanguagepage.title"/>: <c:out value="${sessionScope.planguage.name}"/></h1>
<p><a href="newpagelanguage.do"><cms:i18n key="pagelanguagepage.new"/></a>
<a href="pages.do"><cms:i18n key="pagelanguagepage.back"/></a></p>
<iframe name="list" src="planguagelist.do?<cms:random/>"></iframe>
</body>
</html>
