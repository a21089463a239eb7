<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="sel" value="${empty selected ? param.selected : selected[0]}"/>
<c:set var="act" value="${isVisitors ? 'visitors.do' : 'visitorsgroups.do'}"/>
<html>
<head>
<title><cms:i18n key="${isVisitors ? 'visitorsmanagementpage.visitors' : 'visitorsmanagementpage.groups'}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="${isVisitors ? 'visitorsmanagementpage.visitors' : 'visitorsmanagementpage.groups'}"/></h1>
<c:choose>
<c:when test="${isVisitors}"><p><a href="editvisitors.do"><cms:i18n key="visitorsmanagementpage.newvisitor"/></a></p></c:when>
<c:otherwise><p><a href="editvisitorsgroups.do"><cms:i18n key="visitorsmanagementpage.newgroup"/></a></p></c:otherwise>
</c:choose>
<iframe name="list1" src="${act}?visitor_mode=list&amp;selected=${sel}&amp;<cms:random/>"></iframe>
<c:if test="${sel != '-1' && not empty sel}">
<h2><cms:i18n key="${isVisitors ? 'visitorsmanagementpage.groupsofvisitor' : 'visitorsmanagementpage.visitorsofgroup'}"/></h2>
<p><a href="visitormembership.do?visitor_mode=${isVisitors ? 'group' : 'user'}&amp;gid=${sel}&amp;back=${act}?selected=${sel}"><cms:i18n key="visitorsmanagementpage.membership"/></a></p>
<iframe name="list2" src="${act}?visitor_mode=list2&amp;id=${sel}&amp;<cms:random/>"></iframe>
<h2><cms:i18n key="visitorsmanagementpage.areas"/></h2>
<p><a href="${act}?visitor_mode=addArrea1&amp;gid=${sel}&amp;isUser=${isVisitors}"><cms:i18n key="visitorsmanagementpage.addarea"/></a></p>
<iframe name="regions" src="${act}?visitor_mode=regions&amp;id=${sel}&amp;<cms:random/>"></iframe>
</c:if>
</body>
</html>
