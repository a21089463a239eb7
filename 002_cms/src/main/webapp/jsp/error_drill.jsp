<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="errorbox.error_title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="errorbox.error_title"/></h1>
<p class="error">${globalerror.message}</p>
<c:if test="${not empty globalerror.email or not empty globalerror.telephone}">
<p><cms:i18n key="errordrillpage.contact"/> ${globalerror.email} ${globalerror.telephone}</p>
</c:if>
<c:if test="${globalerror.okButton}">
<p><a href="${globalerror.url}"><cms:i18n key="errordrillpage.ok"/></a></p>
</c:if>
</body>
</html>
