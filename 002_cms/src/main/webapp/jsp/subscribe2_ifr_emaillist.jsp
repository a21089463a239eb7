<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:if test="${count >= 0}"><p class="message"><cms:i18n key="subscribe2page.sent"/>: ${count}</p></c:if>
<table class="list">
<tr><th><a href="subscribe2data.do?mode=filter&amp;col=0"><cms:i18n key="subscribe2page.email"/></a></th>
<th><a href="subscribe2data.do?mode=filter&amp;col=2"><cms:i18n key="subscribe2page.status"/></a></th>
<th><a href="subscribe2data.do?mode=filter&amp;col=3"><cms:i18n key="subscribe2page.datein"/></a></th>
<th><a href="subscribe2data.do?mode=filter&amp;col=4"><cms:i18n key="subscribe2page.dateout"/></a></th><th></th></tr>
<c:forEach var="s" items="${list}">
<tr><td><a href="subscribe2data.do?mode=theme&amp;emailId=${s.emailId}"><c:out value="${s.email}"/></a></td>
<td><cms:i18n key="subscribe2page.${s.status ? 'subscribed' : 'unsubscribed'}"/></td>
<td><c:out value="${s.dateIn}"/></td><td><c:out value="${s.dateOut}"/></td>
<td><a href="subscribe2data.do?mode=unsubscribe&amp;userIds=${s.emailId}"><cms:i18n key="subscribe2page.unsubscribe"/></a>
<a href="subscribe2data.do?mode=delete&amp;userIds=${s.emailId}"><cms:i18n key="subscribe2page.delete"/></a></td></tr>
</c:forEach>
</table>
</body>
</html>
