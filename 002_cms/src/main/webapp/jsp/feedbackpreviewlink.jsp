<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="feedbackpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="feedbackpage.title"/></h1>
<form action="feedbackpreviewlink.do" method="post">
<table class="form">
<tr><th><cms:i18n key="feedbackpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="feedbackpage.sendingok"/></th><td><input type="text" name="sendingOkText" value="<c:out value="${module.sendingOkText}"/>"></td></tr>
<tr><th><cms:i18n key="feedbackpage.sendingfailed"/></th><td><input type="text" name="sendingFailedText" value="<c:out value="${module.sendingFailedText}"/>"></td></tr>
<tr><th><cms:i18n key="feedbackpage.required"/></th><td><input type="text" name="requiredText" value="<c:out value="${module.requiredText}"/>"></td></tr>
</table>
<button type="submit" name="mode" value="preview"><cms:i18n key="feedbackpage.preview"/></button>
<button type="submit" name="mode" value="builder"><cms:i18n key="feedbackpage.builder"/></button>
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="feedbackpage.save"/>">
</form>
<c:if test="${not empty html}">
<h2><cms:i18n key="feedbackpage.preview"/></h2>
${html}
</c:if>
</body>
</html>
