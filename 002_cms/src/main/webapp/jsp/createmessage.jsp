<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="createmessagepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="createmessagepage.title"/></h1>
<form action="addresseeslist.do" method="get" target="addressees">
<cms:i18n key="createmessagepage.group"/> <select name="id">
<option value="0"><cms:i18n key="createmessagepage.allusers"/></option>
<c:forEach var="g" items="${grouplist}"><option value="${g.id}"><c:out value="${g.name}"/></option></c:forEach>
</select>
<input type="submit" value="<cms:i18n key="createmessagepage.show"/>">
</form>
<iframe name="addressees" src="addresseeslist.do?id=0&<cms:random/>"></iframe>
</body>
</html>
