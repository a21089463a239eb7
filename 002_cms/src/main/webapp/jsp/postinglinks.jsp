<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.logic.Engine" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="postingpage.themes"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="postingpage.themes"/>: <c:out value="${module.name}"/></h1>
<h2><cms:i18n key="postingpage.themelist"/></h2>
<iframe name="themes" src="modulepostingpreview.do?mode=list&amp;<cms:random/>"></iframe>
<form action="modulepostingpreview.do" method="post" target="themes">
<input type="hidden" name="mode" value="add">
<cms:i18n key="postingpage.theme"/> <input type="text" name="them">
<input type="submit" value="<cms:i18n key="postingpage.addtheme"/>">
</form>
<h2><cms:i18n key="postingpage.linklist"/></h2>
<iframe name="links" src="modulepostingpreview.do?mode=listlinks&amp;theme=0&amp;<cms:random/>"></iframe>
<form action="modulepostingpreview.do" method="post" target="links">
<input type="hidden" name="mode" value="addlink">
<select name="link">
<c:forEach var="s" items="${Engine.getInstance().getChildrenOfType(user.siteId, user.siteId, 1)}">
<option value="${s.id}"><c:out value="${s.name}"/></option>
</c:forEach>
</select>
<input type="submit" value="<cms:i18n key="postingpage.addlink"/>">
</form>
<form action="modulepostingpreview.do" method="post">
<button type="submit" name="mode" value="ok"><cms:i18n key="postingpage.ok"/></button>
<button type="submit" name="mode" value="cancel"><cms:i18n key="postingpage.cancel"/></button>
</form>
</body>
</html>
