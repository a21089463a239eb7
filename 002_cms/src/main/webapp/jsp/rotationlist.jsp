<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,net.fenlenex.cms.modules.rotation.*" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="rotationpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="rotationpage.title"/></h1>
<form action="savemoduleconfiguration.do" method="post">
<table class="form">
<tr><th><cms:i18n key="rotationpage.name"/></th><td><input type="text" name="name" value="<c:out value="${module.name}"/>"></td></tr>
<tr><th><cms:i18n key="rotationpage.description"/></th><td><input type="text" name="descr" value="<c:out value="${module.description}"/>"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="rotationpage.save"/>">
</form>
<c:choose>
<c:when test="${module.id == 0}"><p><cms:i18n key="rotationpage.savefirst"/></p></c:when>
<c:otherwise>
<h2><cms:i18n key="rotationpage.banners"/></h2>
<table class="list">
<tr><th><cms:i18n key="rotationpage.bannername"/></th><th><cms:i18n key="rotationpage.bannerdescr"/></th><th><cms:i18n key="rotationpage.content"/></th><th><cms:i18n key="rotationpage.available"/></th><th><cms:i18n key="rotationpage.shown"/></th><th></th></tr>
<%
Rotation rotation = (Rotation) session.getAttribute("module");
for (Iterator it = rotation.getBannerList().iterator(); it.hasNext();) {
    Banner b = rotation.getBanner(((BannerListItem) it.next()).id, true);
    pageContext.setAttribute("bid", new Long(b.id));
    pageContext.setAttribute("bname", b.name);
    pageContext.setAttribute("bdescr", b.descr);
    pageContext.setAttribute("bcontent", b.content);
    pageContext.setAttribute("bavailable", new Boolean(b.available == 1));
    pageContext.setAttribute("bcount", new Integer(b.showCount));
%>
<tr><form action="rotationbanneredit.do" method="post"><input type="hidden" name="banner_id" value="${bid}">
<td><input type="text" name="banner_name" value="<c:out value="${bname}"/>"></td>
<td><input type="text" name="banner_descr" value="<c:out value="${bdescr}"/>"></td>
<td><textarea name="banner_content" rows="2">${bcontent}</textarea></td>
<td><input type="checkbox" name="banner_available"<c:if test="${bavailable}"> checked</c:if>></td>
<td>${bcount}</td>
<td><input type="submit" value="<cms:i18n key="rotationpage.change"/>"> <a href="rotationbannerdel.do?banner_id=${bid}"><cms:i18n key="rotationpage.delete"/></a></td>
</form></tr>
<% } %>
</table>
<h2><cms:i18n key="rotationpage.add"/></h2>
<form action="rotationbanneradd.do" method="post">
<table class="form">
<tr><th><cms:i18n key="rotationpage.bannername"/></th><td><input type="text" name="banner_name"></td></tr>
<tr><th><cms:i18n key="rotationpage.bannerdescr"/></th><td><input type="text" name="banner_descr"></td></tr>
<tr><th><cms:i18n key="rotationpage.content"/></th><td><textarea name="banner_content" rows="3"></textarea></td></tr>
<tr><th><cms:i18n key="rotationpage.available"/></th><td><input type="checkbox" name="banner_available" checked></td></tr>
</table>
<input type="submit" value="<cms:i18n key="rotationpage.addbutton"/>">
</form>
</c:otherwise>
</c:choose>
</body>
</html>
