<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="oldmenupage.layouttitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="oldmenupage.layouttitle"/></h1>
<c:set var="m" value="${sessionScope.editingmenu}"/>
<form action="oldcommitmenuedit.do" method="post">
<table class="form">
<tr><th><cms:i18n key="oldmenupage.top"/></th><td><input type="text" name="menu top" value="${m.top}"></td></tr>
<tr><th><cms:i18n key="oldmenupage.left"/></th><td><input type="text" name="menu left" value="${m.left}"></td></tr>
<tr><th><cms:i18n key="oldmenupage.width"/></th><td><input type="text" name="menu width" value="${m.width}"></td></tr>
<tr><th><cms:i18n key="oldmenupage.position"/></th><td><input type="text" name="pos1" value=""> : <input type="text" name="pos2" value=""> (<c:out value="${m.position}"/>)</td></tr>
<tr><th><cms:i18n key="oldmenupage.align"/></th><td><select name="align"><c:forEach var="a" items="left,center,right"><option value="${a}"<c:if test="${a == m.textAlignment}"> selected</c:if>>${a}</option></c:forEach></select></td></tr>
<tr><th><cms:i18n key="oldmenupage.alwaysvisible"/></th><td><input type="checkbox" name="always visible" value="1"<c:if test="${m.alwaysVisible == 1}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="oldmenupage.scroll"/></th><td><input type="checkbox" name="follow scrolling" value="1"<c:if test="${m.scroll == 1}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="oldmenupage.horisontal"/></th><td><input type="checkbox" name="horisontal menu" value="1"<c:if test="${m.horisontal == 1}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="oldmenupage.keepalive"/></th><td><input type="checkbox" name="keep alive" value="1"<c:if test="${m.keepAlive == 1}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="oldmenupage.onclick"/></th><td><input type="checkbox" name="open onclick" value="1"<c:if test="${m.openOnClick == 1}"> checked</c:if>></td></tr>
</table>
<input type="submit" value="<cms:i18n key='oldmenupage.ok'/>">
</form>
</body>
</html>
