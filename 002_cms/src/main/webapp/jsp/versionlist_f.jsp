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
<tr><th><a href="changeversionspagesort.do?col=0&amp;pid=${pid}"><cms:i18n key="versionlistpage.date"/></a></th>
<th><a href="changeversionspagesort.do?col=1&amp;pid=${pid}"><cms:i18n key="versionlistpage.author"/></a></th>
<th><cms:i18n key="versionlistpage.status"/></th><th></th></tr>
<c:forEach var="b" items="${table}">
<tr><td><c:out value="${b.localizedDate}"/></td><td><c:out value="${b.authorName}"/></td><td><c:out value="${b.alt}"/></td>
<td><a href="viewbackuppage.do?version=${b.date},${pid}&amp;language=<c:out value="${language}"/>" target="_blank"><cms:i18n key="versionlistpage.view"/></a>
<a href="rollversion.do?pid=${pid}&amp;version=${b.date},${pid}&amp;language=<c:out value="${language}"/>"><cms:i18n key="versionlistpage.rollback"/></a></td></tr>
</c:forEach>
<c:if test="${empty table}"><tr><td colspan="4"><cms:i18n key="versionlistpage.noversions"/></td></tr></c:if>
</table>
</body>
</html>
