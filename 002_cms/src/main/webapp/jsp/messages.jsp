<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="messagespage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><c:choose><c:when test="${sessionScope.messagedirection == 'in'}"><cms:i18n key="messagessubmenupage.incoming"/></c:when><c:otherwise><cms:i18n key="messagessubmenupage.outgoing"/></c:otherwise></c:choose></h1>
<p><a href="createmessage.do"><cms:i18n key="messagespage.new"/></a></p>
<iframe name="list" src="messagelist.do?<cms:random/>"></iframe>
<iframe name="text" src="messagetext.do?<cms:random/>"></iframe>
</body>
</html>
