<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="installmodulepage.type"/></th><th></th></tr>
<c:forEach var="m" items="${sessionScope.module}" varStatus="s">
<tr><td><a href="moduleinstall.do?iframe=description&activ=${s.index}" target="description"><c:out value="${m[0]}"/></a></td>
<td><a href="moduleinstall.do?iframe=uninstall&module=${s.index}" target="_top"><cms:i18n key="installmodulepage.uninstall"/></a></td></tr>
</c:forEach>
</table>
</body>
</html>
