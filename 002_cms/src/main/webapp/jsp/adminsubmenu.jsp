<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="menu" value="${sessionScope.menu}"/>
<div class="submenu">
<c:if test="${menu.hasAdminSites()}"><a<c:if test="${menu.activeSubmenu == 5}"> class="active"</c:if> href="sites.do"><cms:i18n key="adminsubmenupage.sites"/></a></c:if>
<c:if test="${menu.hasAdminSiteParam()}"><a<c:if test="${menu.activeSubmenu == 3}"> class="active"</c:if> href="sitesettings.do"><cms:i18n key="adminsubmenupage.sitesettings"/></a></c:if>
<c:if test="${menu.hasAdminSystemParam()}"><a<c:if test="${menu.activeSubmenu == 4}"> class="active"</c:if> href="systemsettings.do"><cms:i18n key="adminsubmenupage.syssettings"/></a></c:if>
<c:if test="${menu.hasAdminSystemParam()}"><a<c:if test="${menu.activeSubmenu == 6}"> class="active"</c:if> href="sysstate.do"><cms:i18n key="adminsubmenupage.sysstate"/></a></c:if>
<c:if test="${menu.hasAdminSiteParam()}"><a<c:if test="${menu.activeSubmenu == 7}"> class="active"</c:if> href="pagesforerrorpage.do"><cms:i18n key="adminsubmenupage.errorPage"/></a></c:if>
<c:if test="${menu.hasAdminStatistics()}"><a<c:if test="${menu.activeSubmenu == 1}"> class="active"</c:if> href="statistics.do"><cms:i18n key="adminsubmenupage.statistic"/></a></c:if>
<c:if test="${menu.hasAdminActionLog()}"><a<c:if test="${menu.activeSubmenu == 8}"> class="active"</c:if> href="actionlog.do"><cms:i18n key="adminsubmenupage.actionlog"/></a></c:if>
<a<c:if test="${menu.activeSubmenu == 2}"> class="active"</c:if> href="gethelp.do?name=administration"><cms:i18n key="submenu.help"/></a>
</div>
