<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="sectionspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sectionspage.title"/></h1>
<p><a href="newsection.do"><cms:i18n key="sectionspage.newsection"/></a></p>
<table class="frames"><tr>
<td><iframe name="iframe1" src="tree.do?<cms:random/>"></iframe></td>
<td><iframe name="iframe2"></iframe></td>
</tr></table>
</body>
</html>
