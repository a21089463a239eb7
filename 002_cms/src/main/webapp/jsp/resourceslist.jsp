<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<%-- the page of 50 that resourcesback.do and resourcesforward.do choose; they read the count here --%>
<c:set var="resourcesQuantity" value="${fn:length(res)}" scope="session"/>
<c:set var="start" value="${empty sessionScope.resourcesRangeStart ? 0 : sessionScope.resourcesRangeStart}"/>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<h2><cms:i18n key="resourcespage.folder"/>: <c:out value="${sessionScope.curdir.name}"/></h2>
<form action="uploadresource.do?id=${sessionScope.curdir.id}" method="post" enctype="multipart/form-data" target="_top">
<cms:i18n key="resourcespage.file"/> <input type="file" name="file">
<input type="submit" value="<cms:i18n key="resourcespage.upload"/>">
</form>
<form action="deleteresources.do" method="post">
<table class="list">
<tr><th></th>
<th><a href="filterresources.do?col=0"><cms:i18n key="resourcespage.name"/></a></th>
<th><a href="filterresources.do?col=1"><cms:i18n key="resourcespage.filename"/></a></th>
<th><a href="filterresources.do?col=2"><cms:i18n key="resourcespage.size"/></a></th>
<th><a href="filterresources.do?col=3"><cms:i18n key="resourcespage.type"/></a></th>
<th><a href="filterresources.do?col=4"><cms:i18n key="resourcespage.date"/></a></th>
<th></th></tr>
<c:forEach var="r" items="${res}" begin="${start}" end="${start + 49}">
<tr>
<td><input type="checkbox" name="rid" value="${r.id}"></td>
<td><c:out value="${r.resourcename}"/></td>
<td><c:out value="${r.filename}"/></td>
<td>${r.size}</td>
<td><c:out value="${r.type}"/></td>
<td>${r.date}</td>
<td>
<a href="editresourceattr.do?rid=${r.id}" target="_top"><cms:i18n key="resourcespage.attributes"/></a>
<c:if test="${fn:startsWith(r.type, 'text')}"><a href="editresource.do?rid=${r.id}" target="_top"><cms:i18n key="resourcespage.edittext"/></a></c:if>
<a href="../rsview?id=${r.id}" target="_blank"><cms:i18n key="resourcespage.view"/></a>
<a href="downloadresource.do?id=${r.id}&amp;type=download" target="_top"><cms:i18n key="resourcespage.download"/></a>
</td>
</tr>
</c:forEach>
<c:if test="${empty res}"><tr><td colspan="7"><cms:i18n key="resourcespage.noresources"/></td></tr></c:if>
</table>
<input type="submit" value="<cms:i18n key="resourcespage.delete"/>">
</form>
<p><a href="resourcesback.do?home=true">&lt;&lt;</a> <a href="resourcesback.do">&lt;</a>
${start + 1} - ${start + 50 < fn:length(res) ? start + 50 : fn:length(res)} / ${fn:length(res)}
<a href="resourcesforward.do">&gt;</a> <a href="resourcesforward.do?end=true">&gt;&gt;</a></p>
</body>
</html>
