<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="calendarpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="calendarpage.title"/></h1>
${errormsg}
<c:set var="m" value="${sessionScope.module}"/>
${m.setRootPath(pageContext.servletContext.getRealPath(''))}
<form action="savemoduleconfiguration.do" method="post">
<c:forEach var="d" items="${m.source}"><input type="hidden" name="source1" value="${d.id}"></c:forEach>
<table class="form">
<tr><th><cms:i18n key="calendarpage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="calendarpage.source"/></th><td>
<c:forEach var="d" items="${m.source}"><c:out value="${d.name}"/><br></c:forEach>
<input type="submit" formaction="calendarsectionselect.do" value="<cms:i18n key='calendarpage.choose'/>"></td></tr>
<tr><th><cms:i18n key="calendarpage.language"/></th><td><select name="language">
<c:forEach var="l" items="${m.getLanguages(sessionScope.user.locale)}"><option value="${l.key}"<c:if test="${l.key == m.currentLanguage}"> selected</c:if>><c:out value="${l.value}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="calendarpage.theme"/></th><td><select name="theme">
<c:forEach var="t" items="${m.getThemes(sessionScope.user.locale)}"><option value="${t.key}"<c:if test="${t.key == m.currentTheme}"> selected</c:if>><c:out value="${t.value}"/></option></c:forEach>
</select> <input type="submit" formaction="calendarthemeedit.do?mode=edit" value="<cms:i18n key='calendarpage.edittheme'/>"></td></tr>
<tr><th><cms:i18n key="calendarpage.range"/></th><td><input type="text" name="range" value="<c:out value='${m.range}'/>"></td></tr>
<tr><th><cms:i18n key="calendarpage.mondayfirst"/></th><td><input type="checkbox" name="mondayFirst" value="true"<c:if test="${m.mondayFirst}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="calendarpage.weeknumbers"/></th><td><input type="checkbox" name="weekNumbers" value="true"<c:if test="${m.weekNumbers}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="calendarpage.container"/></th><td><input type="text" name="containerStyle" value="<c:out value='${m.containerStyle}'/>" size="60"></td></tr>
<tr><th><cms:i18n key="calendarpage.begin"/></th><td><textarea name="beginBlockStyle" rows="2" cols="60"><c:out value="${m.beginBlockStyle}"/></textarea></td></tr>
<tr><th><cms:i18n key="calendarpage.item"/></th><td><textarea name="newsBlockStyle" rows="4" cols="60"><c:out value="${m.newsBlockStyle}"/></textarea><br><cms:i18n key="calendarpage.tags"/></td></tr>
<tr><th><cms:i18n key="calendarpage.end"/></th><td><textarea name="endBlockStyle" rows="2" cols="60"><c:out value="${m.endBlockStyle}"/></textarea></td></tr>
<tr><th><cms:i18n key="calendarpage.image"/></th><td><input type="text" name="defaultImageLink" value="<c:out value='${m.defaultImageLink}'/>" size="40"></td></tr>
</table>
<input type="submit" value="<cms:i18n key='calendarpage.save'/>"> <a href="modules.do"><cms:i18n key="calendarpage.cancel"/></a>
</form>
</body>
</html>
