<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="visitorsareaspage.rightstitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="visitorsareaspage.rightstitle"/>: <c:out value="${editingarea.name}"/></h1>
<p><a href="visitorsareas.do"><cms:i18n key="visitorsareaspage.back"/></a></p>
<table class="frames"><tr>
<th><cms:i18n key="visitorsareaspage.in"/></th><th><cms:i18n key="visitorsareaspage.out"/></th></tr><tr>
<td><iframe name="in" src="visitorsareas.do?visitor_mode=in_tree&amp;areaId=${editingarea.id}&amp;<cms:random/>"></iframe></td>
<td><iframe name="out" src="visitorsareas.do?visitor_mode=out_tree&amp;areaId=${editingarea.id}&amp;<cms:random/>"></iframe></td>
</tr></table>
</body>
</html>
