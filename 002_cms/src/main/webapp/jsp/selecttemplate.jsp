<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="selecttemplatepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="selecttemplatepage.title"/></h1>
<form action="newpage.do" method="post">
<input type="hidden" name="pid" value="${empty param.pid ? 0 : param.pid}">
<table class="list">
<tr><th></th><th><cms:i18n key="selecttemplatepage.name"/></th><th><cms:i18n key="selecttemplatepage.notes"/></th></tr>
<c:forEach var="t" items="${templateslist}" varStatus="st">
<tr><td><input type="radio" name="tid" value="${t.id}"<c:if test="${st.first}"> checked</c:if>></td><td><c:out value="${t.name}"/></td><td><c:out value="${t.notes}"/></td></tr>
</c:forEach>
</table>
<input type="submit" name="ok" value="<cms:i18n key="selecttemplatepage.ok"/>">
<input type="submit" name="cancel" value="<cms:i18n key="selecttemplatepage.cancel"/>">
</form>
</body>
</html>
