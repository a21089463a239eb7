<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="oldmenupage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="oldmenupage.title"/></h1>
${errormsg}
<c:set var="m" value="${sessionScope.editingmenu}"/>
<form action="oldcommitmenu.do" method="post">
<c:forEach var="d" items="${m.source}"><input type="hidden" name="source" value="${d.id}"></c:forEach>
<table class="form">
<tr><th><cms:i18n key="oldmenupage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.source"/></th><td>
<c:forEach var="d" items="${m.source}"><c:out value="${d.name}"/><br></c:forEach>
<input type="submit" formaction="oldeditmenusource.do" value="<cms:i18n key='oldmenupage.choose'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.simple"/></th><td><input type="checkbox" name="simple" value="true"<c:if test="${!m.fullFunctionalMenu}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="oldmenupage.level"/></th><td><select name="level">
<c:forEach var="i" begin="0" end="4"><option value="${i}"<c:if test="${i == m.maxDepth - 1}"> selected</c:if>>${i}</option></c:forEach>
</select></td></tr>
<c:forEach var="i" begin="1" end="5">
<tr><th><cms:i18n key="oldmenupage.child"/> ${i}</th><td><select name="menu_text${i}"><option value="0"><cms:i18n key="oldmenupage.same"/></option>
<c:forEach var="s" items="${submenu}"><c:if test="${s.id != m.id}"><option value="${s.id}"<c:if test="${s.id == m.child[i - 1]}"> selected</c:if>><c:out value="${s.name}"/></option></c:if></c:forEach>
</select></td></tr>
</c:forEach>
</table>
<input type="submit" formaction="oldeditmenuattr.do" value="<cms:i18n key='oldmenupage.layout'/>">
<input type="submit" formaction="oldeditmenustyle.do" value="<cms:i18n key='oldmenupage.style'/>">
<input type="submit" value="<cms:i18n key='oldmenupage.save'/>">
<input type="submit" name="cancel" value="<cms:i18n key='oldmenupage.cancel'/>">
</form>
</body>
</html>
