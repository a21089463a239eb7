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
<c:forEach var="g" items="${groupslist}" varStatus="s">
<tr><td><a href="groups.do?number=${g.id}" target="_top"<c:if test="${s.count == activegroupnum}"> class="active"</c:if>><c:out value="${g.name}"/></a></td>
<td><c:out value="${g.notes}"/></td>
<td><a href="editgroup.do?gid=${g.id}" target="_top"><cms:i18n key="groupspage.edit"/></a>
<a href="grouprights.do?gid=${g.id}" target="_top"><cms:i18n key="userspage.rights"/></a>
<a href="deletegroup.do?pid=${g.id}"><cms:i18n key="groupspage.delete"/></a></td></tr>
</c:forEach>
<c:if test="${empty groupslist}"><tr><td colspan="3"><cms:i18n key="groupspage.nogroups"/></td></tr></c:if>
</table>
</body>
</html>
