<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="sitemappage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="sitemappage.title"/></h1>
${errormsg}
<c:set var="m" value="${sessionScope.editingmenu}"/>
<form action="sitemap.do" method="post">
<c:forEach var="d" items="${m.source}"><input type="hidden" name="source" value="${d.id}"></c:forEach>
<table class="form">
<tr><th><cms:i18n key="sitemappage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="sitemappage.source"/></th><td>
<c:forEach var="d" items="${m.source}"><c:out value="${d.name}"/><br></c:forEach>
<input type="submit" formaction="editsitemapsource.do" value="<cms:i18n key='sitemappage.choose'/>"></td></tr>
<tr><th><cms:i18n key="sitemappage.columns"/></th><td><input type="text" name="columnArrayServer" value="<c:out value='${m.columnArray}'/>"> <cms:i18n key="sitemappage.columnshint"/><br>
<cms:i18n key="sitemappage.columntemplate"/>: <c:out value="${m.getСolumnCountEdit()}"/>
<input type="hidden" name="columnCountEdit" value="<c:out value='${m.getСolumnCountEdit()}'/>">
<input type="submit" formaction="sitemapcolumnedit.do" value="<cms:i18n key='sitemappage.editcolumns'/>"></td></tr>
<tr><th><cms:i18n key="sitemappage.depth"/></th><td><input type="text" name="depth" value="${m.depth}" size="3"></td></tr>
<tr><th><cms:i18n key="sitemappage.showall"/></th><td><input type="checkbox" name="showAllLevels" value="true"<c:if test="${m.showAllLevels}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="sitemappage.begin"/></th><td><textarea name="beginBlockStyle" rows="2" cols="60"><c:out value="${m.beginBlockStyle}"/></textarea></td></tr>
<tr><th><cms:i18n key="sitemappage.end"/></th><td><textarea name="endBlockStyle" rows="2" cols="60"><c:out value="${m.endBlockStyle}"/></textarea></td></tr>
</table>
<p><cms:i18n key="sitemappage.tags"/></p>
<c:forEach var="b" items="${m.beginLevelBlockStyle}" varStatus="s">
<h2><cms:i18n key="sitemappage.level"/> ${s.index + 1}</h2>
<table class="form">
<tr><th><cms:i18n key="sitemappage.levelbegin"/></th><td><textarea name="beginLevelBlockStyle${s.index}" rows="2" cols="60"><c:out value="${b}"/></textarea></td></tr>
<tr><th><cms:i18n key="sitemappage.levelend"/></th><td><textarea name="endLevelBlockStyle${s.index}" rows="2" cols="60"><c:out value="${m.endLevelBlockStyle[s.index]}"/></textarea></td></tr>
<tr><th><cms:i18n key="sitemappage.item"/></th><td><textarea name="noSelectedItemStyle${s.index}" rows="2" cols="60"><c:out value="${m.noSelectedItemStyle[s.index]}"/></textarea></td></tr>
<tr><th><cms:i18n key="sitemappage.selected"/></th><td><textarea name="selectedItemStyle${s.index}" rows="2" cols="60"><c:out value="${m.selectedItemStyle[s.index]}"/></textarea></td></tr>
<tr><th><cms:i18n key="sitemappage.current"/></th><td><textarea name="selectedItemStyle1${s.index}" rows="2" cols="60"><c:out value="${m.selectedItemStyleNoLink[s.index]}"/></textarea></td></tr>
<tr><th><cms:i18n key="sitemappage.index"/></th><td><input type="checkbox" name="viewIndexPage${s.index}" value="true"<c:if test="${m.isViewIndexPage()[s.index] == 'true'}"> checked</c:if>>
<input type="submit" formaction="sitemap.do?mode=del&current=${s.index}" value="<cms:i18n key='sitemappage.dellevel'/>"></td></tr>
</table>
</c:forEach>
<p><input type="submit" formaction="sitemap.do?mode=add" value="<cms:i18n key='sitemappage.addlevel'/>"></p>
<input type="submit" name="save" value="<cms:i18n key='sitemappage.save'/>">
<input type="submit" name="cancel" value="<cms:i18n key='sitemappage.cancel'/>">
</form>
</body>
</html>
