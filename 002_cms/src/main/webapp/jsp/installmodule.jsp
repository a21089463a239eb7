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
<h2><cms:i18n key="installmodulepage.installed"/></h2>
<iframe name="modules" src="moduleinstall.do?iframe=modules&<cms:random/>"></iframe>
<iframe name="description" src="moduleinstall.do?iframe=description&<cms:random/>"></iframe>
<h2><cms:i18n key="installmodulepage.new"/></h2>
<form action="moduleinstall.do?iframe=install" method="post" enctype="multipart/form-data">
<cms:i18n key="installmodulepage.file"/> <input type="file" name="file">
<input type="submit" value="<cms:i18n key='installmodulepage.install'/>">
</form>
<p><a href="modules.do"><cms:i18n key="installmodulepage.back"/></a></p>
</body>
</html>
