<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.logic.Engine" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<form action="${submitaction}" method="post">
<select name="sid">
<option value="${user.siteId}"><c:out value="${Engine.getInstance().getSite(user.siteId).name}"/></option>
<c:forEach var="s" items="${Engine.getInstance().getChildrenOfType(user.siteId, user.siteId, 1)}">
<option value="${s.id}"><c:out value="${s.name}"/></option>
</c:forEach>
</select>
<input type="submit" value="<cms:i18n key="sectionselectpage.choose"/>">
</form>
<p><a href="${cancelaction}"><cms:i18n key="sectionselectpage.cancel"/></a></p>
</body>
</html>
