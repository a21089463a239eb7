<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="wysiwygpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="wysiwygpage.title"/>: <c:out value="${name}"/></h1>
<form name="editor" action="../jsp/surfedit" method="post">
<input type="hidden" name="applet" value="true">
<input type="hidden" name="pid" value="${pid}">
<input type="hidden" name="number" value="${number}">
<input type="hidden" name="language" value="<c:out value="${language}"/>">
<input type="hidden" name="saved" value="true">
<textarea name="data" rows="20" cols="100"></textarea>
<%-- the region's text comes escaped for a script string; this puts it into the text area --%>
<script>document.forms['editor'].data.value = '${data}';</script>
<br>
<button type="submit" name="command" value="exit"><cms:i18n key="wysiwygpage.save"/></button>
<button type="submit" name="command" value="preview" formtarget="_blank"><cms:i18n key="wysiwygpage.preview"/></button>
<a href="../jsp/surfedit?jstree=true" target="_blank"><cms:i18n key="wysiwygpage.links"/></a>
<a href="../jsp/viewedit.do?pid=${pid}&amp;fromapplet=true&amp;language=<c:out value="${language}"/>"><cms:i18n key="wysiwygpage.cancel"/></a>
</form>
</body>
</html>
