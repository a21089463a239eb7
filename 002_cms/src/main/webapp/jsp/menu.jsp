<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="menu" value="${sessionScope.menu}"/>
<div class="mainmenu">
<span class="user"><cms:role/> <a href="logout.do"><cms:i18n key="mainmenupage.logout"/></a></span>
<c:if test="${menu.hasAdmin()}"><a class="${menu.getColor(0)}" href="admin.do"><cms:i18n key="mainmenupage.admin"/></a></c:if>
<c:if test="${menu.hasMessages()}"><a class="${menu.getColor(1)}" href="messages.do"><cms:i18n key="mainmenupage.messages"/></a></c:if>
<c:if test="${menu.hasSite()}"><a class="${menu.getColor(2)}" href="site.do"><cms:i18n key="mainmenupage.site"/></a></c:if>
<c:if test="${menu.hasUsers()}"><a class="${menu.getColor(3)}" href="users.do"><cms:i18n key="mainmenupage.users"/></a></c:if>
<c:if test="${menu.hasVisitors()}"><a class="${menu.getColor(4)}" href="visitorsgroups.do"><cms:i18n key="mainmenupage.visitors"/></a></c:if>
<c:if test="${menu.hasResources()}"><a class="${menu.getColor(5)}" href="resources.do"><cms:i18n key="mainmenupage.resources"/></a></c:if>
<a class="${menu.getColor(6)}" href="profile.do"><cms:i18n key="mainmenupage.profile"/></a>
<a class="${menu.getColor(7)}" href="help.do"><cms:i18n key="mainmenupage.help"/></a>
</div>
<jsp:include page="${menu.submenu}"/>
<cms:errorbox/>
