<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="s" value="${sessionScope.esection}"/>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<p class="error">${errormsg}</p>
<form action="changesectionattr.do" method="post">
<table class="form">
<tr><th><cms:i18n key="sectionattrpage.name"/></th><td><input type="text" name="name" value="<c:out value="${s.name}"/>"></td></tr>
<tr><th><cms:i18n key="sectionattrpage.link"/></th><td><input type="text" name="link1" value="<c:out value="${s.getLink()}"/>">
<cms:i18n key="sectionattrpage.linkhint"/> <c:out value="${invalidFNameSymbols}"/></td></tr>
<tr><th><cms:i18n key="sectionattrpage.admin"/></th><td><select name="admin">
<option value="${s.adminID}" selected><c:out value="${adminname}"/></option>
<c:forEach var="u" items="${users}"><c:if test="${u.id != s.adminID}">
<option value="${u.id}"><c:out value="${u.firstName} ${u.lastName}"/></option>
</c:if></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="sectionattrpage.order"/></th><td><input type="text" name="zindex" value="${s.ZIndex}"></td></tr>
<tr><th><cms:i18n key="sectionattrpage.publicity"/></th><td><input type="checkbox" name="publicity" value="1"<c:if test="${s.status or s.id == 0}"> checked</c:if>></td></tr>
</table>
<input type="submit" value="<cms:i18n key="sectionattrpage.save"/>">
<a href="<c:out value="${pageContext.request.contextPath}${sessionScope.cancelaction}"/>"><cms:i18n key="sectionattrpage.cancel"/></a>
</form>
<c:if test="${s.id != 0}"><p><a href="sectionlanguagerealization.do"><cms:i18n key="sectionattrpage.languages"/></a></p></c:if>
<c:if test="${s.id != 0}"><p><a href="datapermission.do?kind=section&pid=${s.id}"><cms:i18n key="navigation.userrightsonsection"/></a></p></c:if>
</body>
</html>
