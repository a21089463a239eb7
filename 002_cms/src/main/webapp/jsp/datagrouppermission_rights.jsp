<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<c:if test="${not empty item}">
<p><c:out value="${sessionScope.groupPermission[id].name}"/></p>
<form action="datagrouppermission_rights.do" method="post">
<input type="hidden" name="id" value="${id}">
<input type="hidden" name="change" value="1">
<table class="list">
<tr><th><cms:i18n key="rightspage.right"/></th><th><cms:i18n key="rightspage.allow"/></th></tr>
<c:forEach var="p" items="${item}">
<tr><td><c:out value="${p.decs}"/></td>
<td><input type="checkbox" name="e${p.id}" value="1"<c:if test="${p.enabled}"> checked</c:if>></td></tr>
</c:forEach>
</table>
<input type="submit" value="<cms:i18n key="datapermissionpage.apply"/>">
</form>
</c:if>
</body>
</html>
