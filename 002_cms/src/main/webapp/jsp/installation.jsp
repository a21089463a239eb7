<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="installationpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="installationpage.title"/></h1>
${errormsg}
<form action="commitinstall.do" method="post">
<table class="form">
<tr><td colspan="2"><h2><cms:i18n key="installationpage.database"/></h2></td></tr>
<tr><th><cms:i18n key="installationpage.server"/></th><td><input type="text" name="server" value="${configuration.server}"></td></tr>
<tr><th><cms:i18n key="installationpage.port"/></th><td><input type="text" name="port" value="${configuration.port}"></td></tr>
<tr><th><cms:i18n key="installationpage.username"/></th><td><input type="text" name="username" value="${configuration.username}"></td></tr>
<tr><th><cms:i18n key="installationpage.password"/></th><td><input type="password" name="password" value="${configuration.password}"></td></tr>
<tr><th><cms:i18n key="installationpage.dbname"/></th><td><input type="text" name="db_name" value="${configuration.db_name}"></td></tr>
<tr><th><cms:i18n key="installationpage.useexist"/></th><td><input type="checkbox" name="use_exist" value="true"<c:if test="${configuration.use_exist == 'true'}"> checked</c:if>></td></tr>
<tr><td colspan="2"><h2><cms:i18n key="installationpage.smtp"/></h2></td></tr>
<tr><th><cms:i18n key="installationpage.smtphost"/></th><td><input type="text" name="smtphost" value="${configuration.smtphost}"></td></tr>
<tr><th><cms:i18n key="installationpage.smtpport"/></th><td><input type="text" name="smtpport" value="${configuration.smtpport}"></td></tr>
<tr><th><cms:i18n key="installationpage.smtpauthorization"/></th><td><input type="checkbox" name="SMTPAuthorization" value="true"<c:if test="${configuration.SMTPAuthorization == 'true'}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="installationpage.smtpuser"/></th><td><input type="text" name="SMTPServerUser" value="${configuration.SMTPServerUser}"></td></tr>
<tr><th><cms:i18n key="installationpage.smtppassword"/></th><td><input type="password" name="SMTPServerPassword" value="${configuration.SMTPServerPassword}"></td></tr>
<tr><td colspan="2"><h2><cms:i18n key="installationpage.administrator"/></h2></td></tr>
<tr><th><cms:i18n key="installationpage.adminlogin"/></th><td><input type="text" name="admin_login" value="${configuration.admin_login}"></td></tr>
<tr><th><cms:i18n key="installationpage.adminpassword"/></th><td><input type="password" name="admin_password" value="${configuration.admin_password}"></td></tr>
<tr><td colspan="2"><h2><cms:i18n key="installationpage.system"/></h2></td></tr>
<tr><th><cms:i18n key="installationpage.cachesize"/></th><td><input type="text" name="max_c" value="${configuration.max_c}"></td></tr>
<tr><th><cms:i18n key="installationpage.waitingtime"/></th><td><input type="text" name="waiting_time" value="${configuration.waiting_time}"></td></tr>
<tr><th><cms:i18n key="installationpage.systemlanguage"/></th><td><select name="system_language">
<c:forEach var="language" items="${languages}">
<option value="${language}"<c:if test="${language == configuration.system_language}"> selected</c:if>>${language}</option>
</c:forEach>
</select></td></tr>
</table>
<input type="submit" value="<cms:i18n key="installationpage.install"/>">
</form>
</body>
</html>
