<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="menu" value="${sessionScope.menu}"/>
<div class="submenu">
<c:if test="${menu.hasVisitorsGroups()}"><a<c:if test="${menu.activeSubmenu == 1}"> class="active"</c:if> href="visitorsgroups.do"><cms:i18n key="visitorsubmenu.groups"/></a></c:if>
<c:if test="${menu.hasVisitorsUsers()}"><a<c:if test="${menu.activeSubmenu == 2}"> class="active"</c:if> href="visitors.do"><cms:i18n key="visitorsubmenu.users"/></a></c:if>
<c:if test="${menu.hasVisitorsRegions()}"><a<c:if test="${menu.activeSubmenu == 4}"> class="active"</c:if> href="visitorsareas.do"><cms:i18n key="visitorsubmenu.regions"/></a></c:if>
</div>
