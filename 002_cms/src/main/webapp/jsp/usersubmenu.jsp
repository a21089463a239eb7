<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="menu" value="${sessionScope.menu}"/>
<div class="submenu">
<c:if test="${menu.hasUsersGroups()}"><a<c:if test="${menu.activeSubmenu == 1}"> class="active"</c:if> href="groups.do"><cms:i18n key="usersubmenu.groups"/></a></c:if>
<c:if test="${menu.hasUsersUsers()}"><a<c:if test="${menu.activeSubmenu == 2}"> class="active"</c:if> href="users.do"><cms:i18n key="usersubmenu.users"/></a></c:if>
<a<c:if test="${menu.activeSubmenu == 4}"> class="active"</c:if> href="guests.do"><cms:i18n key="usersubmenu.guests"/></a>
<a<c:if test="${menu.activeSubmenu == 3}"> class="active"</c:if> href="gethelp.do?name=users"><cms:i18n key="submenu.help"/></a>
</div>
