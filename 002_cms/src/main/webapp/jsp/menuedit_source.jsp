<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="menueditpage.sourcetitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="menueditpage.sourcetitle"/></h1>
<table>
<tr><th><cms:i18n key="menueditpage.site"/></th><th><cms:i18n key="menueditpage.chosen"/></th></tr>
<tr><td><iframe name="select" src="editmenudatalist.do?id=${sessionScope.user.siteId}&<cms:random/>"></iframe></td>
<td><iframe name="select2" src="editmenuselect.do?<cms:random/>"></iframe></td></tr>
</table>
</body>
</html>
