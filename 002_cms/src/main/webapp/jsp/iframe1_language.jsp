<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="languagespage.rowtitle"/></th><th><cms:i18n key="languagespage.code"/></th><th><cms:i18n key="languagespage.image"/></th><th></th></tr>
<c:forEach var="l" items="${sessionScope.module.languages}" varStatus="s">
<tr><td><c:out value="${l[0]}"/></td><td><c:out value="${l[1]}"/></td><td><c:out value="${l[2]}"/></td>
<td><a href="languagesmodule.do?mode=del&current=${s.index}"><cms:i18n key="languagespage.delete"/></a></td></tr>
</c:forEach>
</table>
</body>
</html>
