<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="sendtofriendpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sendtofriendpage.title"/></h1>
<form action="modulesendtofriend.do" method="post">
<table class="form">
<tr><th><cms:i18n key="sendtofriendpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.mode"/></th><td><select name="select">
<option value="link"<c:if test="${module.selectedMode == 'link'}"> selected</c:if>><cms:i18n key="sendtofriendpage.mode.link"/></option>
<option value="page"<c:if test="${module.selectedMode == 'page'}"> selected</c:if>><cms:i18n key="sendtofriendpage.mode.page"/></option>
</select></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.heading"/></th><td><input type="text" name="title" value="<c:out value="${module.title}"/>"></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.input"/></th><td><input type="text" name="input" value="<c:out value="${module.inputTitle}"/>"></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.button"/></th><td><input type="text" name="button" value="<c:out value="${module.buttonTitle}"/>"></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.from"/></th><td><input type="text" name="email" value="<c:out value="${module.fromAddress}"/>"></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.subject"/></th><td><input type="text" name="subject" value="<c:out value="${module.subject}"/>"></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.text"/></th><td><textarea name="link" rows="3"><c:out value="${module.descrLink}"/></textarea></td></tr>
<tr><th><cms:i18n key="sendtofriendpage.width"/></th><td><input type="text" name="width" value="<c:out value="${module.widthTable}"/>"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="sendtofriendpage.preview"/>">
<input type="submit" formaction="savemoduleconfiguration.do" value="<cms:i18n key="sendtofriendpage.save"/>">
</form>
<c:if test="${not empty html}">
<h2><cms:i18n key="sendtofriendpage.preview"/></h2>
${html}
</c:if>
</body>
</html>
