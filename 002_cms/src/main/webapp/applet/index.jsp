<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.net.URLDecoder" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<%-- the template's HTML in its language, as the editor's servlet answers getfile (URL-encoded); taken
     through c:set's body, as the servlet flushes what it writes past c:import's var --%>
<c:set var="html"><c:import url="/templateeditor"><c:param name="getfile" value="${param.file_id}"/></c:import></c:set>
<html>
<head>
<title><cms:i18n key="templateeditorpage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="templateeditorpage.title"/></h1>
<form action="<c:url value="/templateeditor"/>" method="post" target="saved">
<input type="hidden" name="name" value="<c:out value="${param.file_id}"/>">
<input type="hidden" name="language" value="<c:out value="${param.language}"/>">
<textarea name="data" rows="30" cols="100"><c:out value="${URLDecoder.decode(html, 'UTF-8')}"/></textarea>
<br>
<button type="submit" name="type" value="template"><cms:i18n key="templateeditorpage.save"/></button>
<button type="submit" name="type" value="draft"><cms:i18n key="templateeditorpage.draft"/></button>
<a href="<c:url value="${sessionScope.returnaction}"/>"><cms:i18n key="templateeditorpage.close"/></a>
</form>
<%-- the servlet's answer to a save: empty, or the error --%>
<iframe name="saved"></iframe>
</body>
</html>
