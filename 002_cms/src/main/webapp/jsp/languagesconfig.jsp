<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="languagespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="languagespage.title"/></h1>
<c:set var="m" value="${sessionScope.module}"/>
<h2><cms:i18n key="languagespage.languages"/></h2>
<table>
<tr><td><iframe name="iframe1" src="languagesmodule.do?mode=iframe1&<cms:random/>"></iframe></td>
<td><iframe name="iframe2" src="languagesmodule.do?mode=iframe2&<cms:random/>"></iframe></td></tr>
</table>
<form action="languagesmodule.do" method="post">
<input type="hidden" name="current" value="-1">
<table class="form">
<tr><th><cms:i18n key="languagespage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="languagespage.width"/></th><td><input type="text" name="width" value="<c:out value='${m.widthSeparator}'/>" size="3"></td></tr>
<tr><th><cms:i18n key="languagespage.begin"/></th><td><textarea name="beginBlockStyle" rows="2" cols="60"><c:out value="${m.beginBlockStyle}"/></textarea></td></tr>
<tr><th><cms:i18n key="languagespage.item"/></th><td><textarea name="languageStyle" rows="3" cols="60"><c:out value="${m.languageStyle}"/></textarea><br><cms:i18n key="languagespage.tags"/></td></tr>
<tr><th><cms:i18n key="languagespage.end"/></th><td><textarea name="endBlockStyle" rows="2" cols="60"><c:out value="${m.endBlockStyle}"/></textarea></td></tr>
</table>
<button type="submit" name="mode" value="save"><cms:i18n key="languagespage.save"/></button>
<button type="submit" name="mode" value="preview" formtarget="preview"><cms:i18n key="languagespage.preview"/></button>
<button type="submit" name="mode" value="cancel"><cms:i18n key="languagespage.cancel"/></button>
</form>
<h2><cms:i18n key="languagespage.preview"/></h2>
<iframe name="preview" src="languagesmodule.do?mode=iframe3&mid=0&<cms:random/>"></iframe>
</body>
</html>
