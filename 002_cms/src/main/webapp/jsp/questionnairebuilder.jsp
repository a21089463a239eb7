<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="questionnairepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="questionnairepage.title"/></h1>
<form action="previewquestionnairebanner.do" method="post">
<table class="form">
<tr><th><cms:i18n key="questionnairepage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="questionnairepage.heading"/></th><td><input type="text" name="heading" value="<c:out value="${module.heading}"/>"></td></tr>
<tr><th><cms:i18n key="questionnairepage.buttontext"/></th><td><input type="text" name="buttontext" value="<c:out value="${module.buttonTitle}"/>"></td></tr>
</table>
<button type="submit" name="mode" value="preview"><cms:i18n key="questionnairepage.preview"/></button>
<button type="submit" name="mode" value="builder"><cms:i18n key="questionnairepage.builder"/></button>
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="questionnairepage.save"/>">
</form>
</body>
</html>
