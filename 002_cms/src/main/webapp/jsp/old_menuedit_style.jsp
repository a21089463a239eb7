<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="oldmenupage.styletitle"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="oldmenupage.styletitle"/></h1>
<c:set var="st" value="${style}"/>
<p><cms:i18n key="oldmenupage.styles"/>:
<c:forEach var="s" items="${styles}"> <a href="oldeditmenustyle.do?sid=${s.id}"><c:out value="${s.name}"/></a></c:forEach></p>
<form action="oldcommitmenueditstyle.do" method="post">
<c:choose>
<c:when test="${st.fontSize < 1}"><c:set var="size" value="${-st.fontSize}"/><c:set var="unit" value="mm"/></c:when>
<c:when test="${st.fontSize > 1000}"><c:set var="size" value="${st.fontSize div 1000}"/><c:set var="unit" value="pt"/></c:when>
<c:otherwise><c:set var="size" value="${st.fontSize}"/><c:set var="unit" value="px"/></c:otherwise>
</c:choose>
<table class="form">
<tr><th><cms:i18n key="oldmenupage.stylename"/></th><td><input type="text" name="style_name" value="<c:out value='${st.name}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.fontcolor"/></th><td><input type="text" name="mouse_off_f_color" value="<c:out value='${st.mouseOffFontColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.bgcolor"/></th><td><input type="text" name="mouse_off_b_color" value="<c:out value='${st.mouseOffBgColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.onfontcolor"/></th><td><input type="text" name="mouse_on_f_color" value="<c:out value='${st.mouseOnFontColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.onbgcolor"/></th><td><input type="text" name="mouse_on_b_color" value="<c:out value='${st.mouseOnBgColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.bordercolor"/></th><td><input type="text" name="menu_border_color" value="<c:out value='${st.borderColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.fontsize"/></th><td><input type="text" name="font_size" value="${size}" size="4">
<select name="font_size_type"><c:forEach var="u" items="px,pt,mm"><option value="${u}"<c:if test="${u == unit}"> selected</c:if>>${u}</option></c:forEach></select></td></tr>
<tr><th><cms:i18n key="oldmenupage.fontstyle"/></th><td><input type="text" name="font_style" value="<c:out value='${st.fontStyle}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.fontweight"/></th><td><input type="text" name="font_weight" value="<c:out value='${st.fontWeight}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.fontname"/></th><td><input type="text" name="font_name" value="<c:out value='${st.fontName}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.padding"/></th><td><input type="text" name="menu_item_pad" value="${st.menuItemPadding}" size="4"></td></tr>
<tr><th><cms:i18n key="oldmenupage.border3d"/></th><td><input type="checkbox" name="3d_bs" value="1"<c:if test="${st.border3d == '3d_yes'}"> checked</c:if>>
<input type="text" name="high_color" value="<c:out value='${st.high3dColor}'/>"> <input type="text" name="low_color" value="<c:out value='${st.low3dColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.currentcolor"/></th><td><input type="text" name="cur_page_f_color" value="<c:out value='${st.currentFontColor}'/>"> <input type="text" name="cur_page_b_color" value="<c:out value='${st.currentBgColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.headercolor"/></th><td><input type="text" name="menu_header_f_color" value="<c:out value='${st.headerFontColor}'/>"> <input type="text" name="menu_header_b_color" value="<c:out value='${st.headerBgColor}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.decoration"/></th><td><input type="text" name="mouse_off_t_decoration" value="<c:out value='${st.mouseOffTextDecorationFF}'/>"> <input type="text" name="mouse_on_t_decoration" value="<c:out value='${st.mouseOnTextDecorationFF}'/>"></td></tr>
<tr><th><cms:i18n key="oldmenupage.images"/></th><td><c:out value="${topimage}"/> / <c:out value="${subimage}"/>
<button type="submit" formaction="oldeditmenuresources.do?title=menuedit_topbar&mode=image"><cms:i18n key="oldmenupage.topimage"/></button>
<button type="submit" formaction="oldeditmenuresources.do?title=menuedit_submenu&mode=image"><cms:i18n key="oldmenupage.subimage"/></button></td></tr>
</table>
<input type="submit" value="<cms:i18n key='oldmenupage.ok'/>">
</form>
</body>
</html>
