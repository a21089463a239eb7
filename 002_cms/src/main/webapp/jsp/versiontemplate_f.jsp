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
<tr><th><a href="changeversionstemplatesort.do?col=0&amp;tid=${tid}"><cms:i18n key="versionlistpage.date"/></a></th>
<th><a href="changeversionstemplatesort.do?col=1&amp;tid=${tid}"><cms:i18n key="versionlistpage.author"/></a></th><th></th></tr>
<c:forEach var="b" items="${sessionScope.table}">
<tr><td><c:out value="${b.localizedDate}"/></td><td><c:out value="${b.authorName}"/></td>
<td><a href="viewbackuptemplate.do?tid=${tid}&amp;version=${b.date},${tid}&amp;language=<c:out value="${language}"/>" target="_blank"><cms:i18n key="versionlistpage.view"/></a>
<a href="rollversiontemplate.do?tid=${tid}&amp;version=${b.date},${tid}&amp;language=<c:out value="${language}"/>"><cms:i18n key="versionlistpage.rollback"/></a></td></tr>
</c:forEach>
<c:if test="${empty sessionScope.table}"><tr><td colspan="3"><cms:i18n key="versionlistpage.noversions"/></td></tr></c:if>
</table>
</body>
</html>
