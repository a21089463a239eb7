<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="installmodulepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="installmodulepage.title"/></h1>
<c:choose>
<c:when test="${sessionScope.corect == 'true'}">
<p class="message"><cms:i18n key="installmodulepage.installedok"/></p>
<table class="form">
<tr><th><cms:i18n key="installmodulepage.type"/></th><td><c:out value="${sessionScope.name}"/></td></tr>
<tr><th><cms:i18n key="installmodulepage.description"/></th><td><c:out value="${sessionScope.description}"/></td></tr>
</table>
<p><a href="moduleinstall.do?iframe=finish"><cms:i18n key="installmodulepage.finish"/></a>
<a href="moduleinstall.do?iframe=back"><cms:i18n key="installmodulepage.undo"/></a></p>
</c:when>
<c:otherwise>
<p class="error"><cms:i18n key="installmodulepage.${sessionScope.name}"/></p>
<p><a href="moduleinstall.do"><cms:i18n key="installmodulepage.back"/></a></p>
</c:otherwise>
</c:choose>
</body>
</html>
