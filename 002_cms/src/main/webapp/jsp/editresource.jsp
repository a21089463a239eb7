<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="editresourcepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="editresourcepage.title"/>: <c:out value="${name}"/></h1>
<form action="saveresource.do" method="post">
<input type="hidden" name="rid" value="${rid}">
<input type="hidden" name="name" value="<c:out value="${name}"/>">
<input type="hidden" name="filename" value="<c:out value="${filename}"/>">
<input type="hidden" name="resourcetype" value="<c:out value="${resourcetype}"/>">
<p><c:out value="${filename}"/> (<c:out value="${resourcetype}"/>)</p>
<textarea name="content" rows="20" cols="80">${rstext}</textarea><br>
<input type="submit" value="<cms:i18n key="templateparampage.save"/>">
<a href="resources.do"><cms:i18n key="templateparampage.cancel"/></a>
</form>
</body>
</html>
