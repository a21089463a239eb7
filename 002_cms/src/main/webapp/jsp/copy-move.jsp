<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><c:out value="${heading}"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:out value="${heading}"/></h1>
<table class="frames"><tr>
<td><cms:i18n key="copymovepage.destination"/><br><iframe name="iframe1" src="tree.do?<cms:random/>"></iframe></td>
<td><form action="copydata.do" method="post" target="list">
<input type="hidden" name="destid" value="${sessionScope.curdir.id}">
<table class="list">
<c:forEach var="e" items="${sessionScope.copylist}">
<tr><td><input type="checkbox" name="pid" value="${e.id}" checked></td><td><c:out value="${e.name}"/></td></tr>
</c:forEach>
</table>
<input type="radio" name="move" value="0" checked> <cms:i18n key="copymovepage.copy"/>
<input type="radio" name="move" value="1"> <cms:i18n key="copymovepage.move"/>
<input type="submit" value="<cms:i18n key="copymovepage.submit"/>">
</form>
<iframe name="list"></iframe>
<p><a href="<c:out value="${pageContext.request.contextPath}${sessionScope.returnaction}"/>"><cms:i18n key="copymovepage.back"/></a></p>
</td></tr></table>
</body>
</html>
