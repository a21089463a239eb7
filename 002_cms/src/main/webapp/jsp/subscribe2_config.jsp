<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="subscribe2page.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="subscribe2page.title"/></h1>
<form action="subscribe2config.do" method="post">
<table class="form">
<tr><th><cms:i18n key="subscribe2page.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.returnaddress"/></th><td><input type="text" name="returnAdd" value="<c:out value="${module.getReturnAddress(false)}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.headersubscribe"/></th><td><input type="text" name="headerSubscribe" value="<c:out value="${module.getHeaderTextSubscribe(false)}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.headerunsubscribe"/></th><td><input type="text" name="headerUnSubscribe" value="<c:out value="${module.getHeaderTextUnSubscribe(false)}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.messok"/></th><td><input type="text" name="messOK" value="<c:out value="${module.getSubscribeHappenMessage(false)}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.messnook"/></th><td><input type="text" name="messNoOK" value="<c:out value="${module.getActionNoHappenMessage(false)}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.messbademail"/></th><td><input type="text" name="messBadEmail" value="<c:out value="${module.getInvalidEmailStringMessage(false)}"/>"></td></tr>
<tr><th><cms:i18n key="subscribe2page.messnotregistered"/></th><td><input type="text" name="errorAuthorization" value="<c:out value="${module.getSubscriberNoRegistredMessage(false)}"/>"></td></tr>
</table>
<button type="submit" name="mode" value="preview"><cms:i18n key="subscribe2page.preview"/></button>
<button type="submit" name="mode" value="themes"><cms:i18n key="subscribe2page.themes"/></button>
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="subscribe2page.save"/>">
</form>
</body>
</html>
