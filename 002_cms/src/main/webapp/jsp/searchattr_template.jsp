<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.logic.Engine" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="searchpage.page"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="searchpage.page"/></h1>
<form action="searchselecttemplate.do" method="post">
<select name="pageId">
<c:forEach var="p" items="${Engine.getInstance().getTemplates(user.siteId)}">
<option value="${p.id}"><c:out value="${p.name}"/></option>
</c:forEach>
</select>
<input type="submit" value="<cms:i18n key="searchpage.choose"/>">
</form>
</body>
</html>
