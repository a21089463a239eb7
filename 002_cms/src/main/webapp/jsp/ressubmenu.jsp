<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="menu" value="${sessionScope.menu}"/>
<div class="submenu">
<a<c:if test="${menu.activeSubmenu == -1}"> class="active"</c:if> href="resources.do"><cms:i18n key="mainmenupage.resources"/></a>
<a<c:if test="${menu.activeSubmenu == 1}"> class="active"</c:if> href="gethelp.do?name=resources"><cms:i18n key="submenu.help"/></a>
</div>
