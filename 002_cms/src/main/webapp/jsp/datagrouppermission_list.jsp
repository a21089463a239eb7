<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="groupspage.name"/></th><th><cms:i18n key="datapermissionpage.admin"/></th><th></th></tr>
<c:forEach var="g" items="${sessionScope.groupPermission}" varStatus="s">
<tr><td><a href="datagrouppermission_rights.do?id=${s.index}" target="rights"><c:out value="${g.name}"/></a></td><td><c:out value="${g.adminName}"/></td>
<td><a href="deletedatarightgroup.do?did=${sessionScope.pid}&pid=${g.id}" target="_top"><cms:i18n key="groupspage.delete"/></a></td></tr>
</c:forEach>
</table>
</body>
</html>
