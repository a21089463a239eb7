<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="visitorsareaspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="visitorsareaspage.title"/></h1>
<p><cms:i18n key="visitorsareaspage.hint"/></p>
<iframe name="tree" src="visitorsareas.do?visitor_mode=tree&amp;<cms:random/>"></iframe>
<form action="visitorsareas.do" method="post" target="tree">
<input type="hidden" name="visitor_mode" value="change">
<input type="hidden" name="did" value="">
<input type="submit" value="<cms:i18n key="visitorsareaspage.change"/>">
</form>
<form action="visitorsareas.do" method="post">
<input type="hidden" name="visitor_mode" value="rights">
<input type="hidden" name="did" value="">
<input type="submit" value="<cms:i18n key="visitorsareaspage.rights"/>">
</form>
</body>
</html>
