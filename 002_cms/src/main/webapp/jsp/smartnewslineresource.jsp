<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="smartnewspage.resourcestitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="smartnewspage.resourcestitle"/></h1>
<p><cms:i18n key="smartnewspage.resourceshint"/> <c:out value="${sessionScope.prefix}"/></p>
<pre><c:out value="${sessionScope.tree}"/></pre>
<p><a href="smartnewsline.do?fromedit=true"><cms:i18n key="smartnewspage.back"/></a></p>
</body>
</html>
