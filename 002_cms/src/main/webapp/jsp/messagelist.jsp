<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<p><cms:i18n key="messagespage.total"/> ${totalmessages}<c:if test="${sessionScope.messagedirection == 'in'}">, <cms:i18n key="messagespage.unread"/> ${unreadmessages}</c:if></p>
<form action="deletemessage.do" method="post">
<table class="list">
<tr><th></th>
<th><a href="changemessagesortdir.do?col=0"><cms:i18n key="messagespage.type"/></a></th>
<th><a href="changemessagesortdir.do?col=1"><c:choose><c:when test="${sessionScope.messagedirection == 'in'}"><cms:i18n key="messagespage.from"/></c:when><c:otherwise><cms:i18n key="messagespage.to"/></c:otherwise></c:choose></a></th>
<th><a href="changemessagesortdir.do?col=2"><cms:i18n key="messagespage.subject"/></a></th>
<th><a href="changemessagesortdir.do?col=3"><cms:i18n key="messagespage.date"/></a></th>
<th></th></tr>
<c:forEach var="m" items="${messagelist}">
<tr><td><input type="checkbox" name="id" value="${m.id}"></td>
<td><c:choose><c:when test="${m.statusimage == 'sys_message.gif'}"><cms:i18n key="messagespage.system"/></c:when><c:otherwise><cms:i18n key="messagespage.personal"/></c:otherwise></c:choose></td>
<td><c:out value="${m.author}"/></td>
<td><a href="messagetext.do?id=${m.id}" target="text">${m.theme}</a></td>
<td>${m.date}</td>
<td><c:if test="${not m.read}"><cms:i18n key="messagespage.unreadmark"/></c:if></td></tr>
</c:forEach>
<c:if test="${empty messagelist}"><tr><td colspan="6"><cms:i18n key="messagespage.nomessages"/></td></tr></c:if>
</table>
<c:if test="${not empty messagelist}"><input type="submit" value="<cms:i18n key="messagespage.delete"/>"></c:if>
</form>
</body>
</html>
