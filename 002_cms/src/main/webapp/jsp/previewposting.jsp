<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="postingpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="postingpage.title"/></h1>
<form action="modulepostingpreview.do" method="post">
<input type="hidden" name="mid" value="0">
<table class="form">
<tr><th><cms:i18n key="postingpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
</table>
<button type="submit" name="mode" value="links"><cms:i18n key="postingpage.themes"/></button>
<button type="submit" name="mode" value="preview"><cms:i18n key="postingpage.preview"/></button>
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="postingpage.save"/>">
</form>
<c:if test="${not empty html}">
<h2><cms:i18n key="postingpage.preview"/></h2>
${html}
</c:if>
</body>
</html>
