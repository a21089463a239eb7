<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="pagespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="pagespage.title"/></h1>
<p><a href="newpage.do"><cms:i18n key="pagespage.newpage"/></a></p>
<c:set var="filter" value="${sessionScope.pagesfilter}"/>
<form action="filterpage.do" method="post" target="list">
<table class="form">
<tr><th><cms:i18n key="pagespage.name"/></th><td><input type="text" name="titlefilter" value="<c:out value="${filter.title}"/>"></td>
<th><cms:i18n key="pagespage.section"/></th><td><input type="text" name="sectionfilter" value="<c:out value="${filter.section}"/>"></td></tr>
<tr><th><cms:i18n key="pagespage.author"/></th><td><input type="text" name="authorfilter" value="<c:out value="${filter.author}"/>"></td>
<th><cms:i18n key="pagespage.status"/></th><td><select name="statusfilter">
<option value="-1"><cms:i18n key="pagespage.all"/></option>
<c:forEach var="s" items="${pagestatuses}"><option value="${s.key}"<c:if test="${s.key == filter.status}"> selected</c:if>><c:out value="${s.value}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="pagespage.available"/></th><td><select name="publicfilter">
<option value="-1"><cms:i18n key="pagespage.all"/></option>
<option value="1"<c:if test="${filter.publicity == 1}"> selected</c:if>><cms:i18n key="pagespage.true"/></option>
<option value="0"<c:if test="${filter.publicity == 0}"> selected</c:if>><cms:i18n key="pagespage.false"/></option>
</select></td>
<td colspan="2"><input type="submit" value="<cms:i18n key="pagespage.filteronoff"/>">
<input type="submit" name="status" value="<cms:i18n key="pagespage.filterapply"/>"></td></tr>
</table>
</form>
<iframe name="list" src="plist.do?<cms:random/>"></iframe>
</body>
</html>
