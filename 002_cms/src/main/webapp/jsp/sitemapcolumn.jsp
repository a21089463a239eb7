<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="sitemappage.columntitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sitemappage.columntitle"/></h1>
<form action="sitemapcolumnedit.do?fromedit=true" method="post">
<p><cms:i18n key="sitemappage.columntemplatehint"/></p>
<textarea name="columnCountEdit" rows="6" cols="70"><c:out value="${sessionScope.module.getСolumnCountEdit()}"/></textarea><br>
<input type="submit" value="<cms:i18n key='sitemappage.ok'/>">
</form>
</body>
</html>
