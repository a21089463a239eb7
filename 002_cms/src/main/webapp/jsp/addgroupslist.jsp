<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<table class="list">
<tr><th><cms:i18n key="groupspage.name"/></th><th><cms:i18n key="groupspage.notes"/></th><th></th></tr>
<c:forEach var="g" items="${groupslist}">
<tr><td><c:out value="${g.name}"/></td><td><c:out value="${g.notes}"/></td>
<td><a href="adddatarightgroup.do?did=${param.did}&pid=${g.id}" target="_top"><cms:i18n key="userspage.add"/></a></td></tr>
</c:forEach>
<c:if test="${empty groupslist}"><tr><td colspan="3"><cms:i18n key="groupspage.nogroups"/></td></tr></c:if>
</table>
</body>
</html>
