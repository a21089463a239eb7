<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="menu" value="${sessionScope.menu}"/>
<div class="submenu">
<c:if test="${menu.hasSiteSitetree()}"><a<c:if test="${menu.activeSubmenu == 1}"> class="active"</c:if> href="sitetree.do"><cms:i18n key="sitesubmenu.sitetree"/></a></c:if>
<a<c:if test="${menu.activeSubmenu == 4}"> class="active"</c:if> href="pages.do"><cms:i18n key="sitesubmenu.pages"/></a>
<c:if test="${menu.hasSiteSections()}"><a<c:if test="${menu.activeSubmenu == 5}"> class="active"</c:if> href="sections.do"><cms:i18n key="sitesubmenu.sections"/></a></c:if>
<c:if test="${menu.hasSiteTemplates()}"><a<c:if test="${menu.activeSubmenu == 6}"> class="active"</c:if> href="templates.do"><cms:i18n key="sitesubmenu.templates"/></a></c:if>
<c:if test="${menu.hasSiteTemplates()}"><a<c:if test="${menu.activeSubmenu == 7}"> class="active"</c:if> href="modules.do"><cms:i18n key="sitesubmenu.modules"/></a></c:if>
<a<c:if test="${menu.activeSubmenu == 8}"> class="active"</c:if> href="searchpages.do"><cms:i18n key="sitesubmenu.search"/></a>
<a<c:if test="${menu.activeSubmenu == 9}"> class="active"</c:if> href="gethelp.do?name=site"><cms:i18n key="submenu.help"/></a>
</div>
