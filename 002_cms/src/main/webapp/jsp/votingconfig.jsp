<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="votingpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="votingpage.title"/></h1>
<form action="moduleVotingPreview.do" method="post">
<table class="form">
<tr><th><cms:i18n key="votingpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="votingpage.view"/></th><td><select name="selectview">
<option value="2"<c:if test="${module.view == 2}"> selected</c:if>><cms:i18n key="votingpage.view.radio"/></option>
<option value="1"<c:if test="${module.view == 1}"> selected</c:if>><cms:i18n key="votingpage.view.checkbox"/></option>
<option value="3"<c:if test="${module.view == 3}"> selected</c:if>><cms:i18n key="votingpage.view.list"/></option>
</select></td></tr>
<tr><th><cms:i18n key="votingpage.buttonname"/></th><td><input type="text" name="button_name" value="<c:out value="${module.buttonName}"/>"></td></tr>
<tr><th><cms:i18n key="votingpage.hrefname"/></th><td><input type="text" name="href_name" value="<c:out value="${module.hrefName}"/>"></td></tr>
</table>
<button type="submit" name="mode" value="edit"><cms:i18n key="votingpage.questions"/></button>
<button type="submit" name="mode" value="preview"><cms:i18n key="votingpage.preview"/></button>
<button type="submit" name="mode" value="save"><cms:i18n key="votingpage.save"/></button>
<button type="submit" name="mode" value="allcancel"><cms:i18n key="votingpage.cancel"/></button>
</form>
</body>
</html>
