<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="filter" value="${sessionScope.pagesfilter}"/>
<html>
<head>
<title><cms:i18n key="errorpagepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="errorpagepage.title"/></h1>
<p><cms:i18n key="errorpagepage.text"/></p>
<form action="errorpagefilter.do" method="post" target="list">
<table class="form">
<tr><th><cms:i18n key="errorpagepage.name"/></th><td><input type="text" name="titlefilter" value="<c:out value="${filter.title}"/>"></td>
<th><cms:i18n key="errorpagepage.section"/></th><td><input type="text" name="sectionfilter" value="<c:out value="${filter.section}"/>"></td>
<th><cms:i18n key="errorpagepage.status"/></th><td><select name="statusfilter">
<option value="-1"><cms:i18n key="errorpagepage.all"/></option>
<c:forEach var="s" items="${pagestatuses}"><option value="${s.key}"<c:if test="${s.key == filter.status}"> selected</c:if>><c:out value="${s.value}"/></option></c:forEach>
</select></td>
<td><input type="submit" value="<cms:i18n key="errorpagepage.filteronoff"/>">
<input type="submit" name="status" value="<cms:i18n key="errorpagepage.filterapply"/>"></td></tr>
</table>
</form>
<iframe name="list" src="errorpageslist.do?<cms:random/>"></iframe>
</body>
</html>
