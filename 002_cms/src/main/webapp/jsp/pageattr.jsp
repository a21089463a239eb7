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
<p class="error">${errormsg}</p>
<form action="changepageattr.do?pid=${epage.id}" method="post" enctype="multipart/form-data">
<table class="form">
<tr><th><cms:i18n key="pageattrpage.name"/></th><td><input type="text" name="name" value="<c:out value="${epage.name}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.link"/></th><td><input type="text" name="link1" value="<c:out value="${epage.getLink()}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.title"/></th><td><input type="text" name="title" value="<c:out value="${epage.title}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.section"/></th><td><select name="section">
<c:forEach var="s" items="${sections}"><option value="${s.id}"<c:if test="${s.id == epage.parentId}"> selected</c:if>><c:out value="${s.name}"/></option></c:forEach>
</select></td></tr>
<tr><th><cms:i18n key="pageattrpage.datefrom"/> (${dateformat})</th><td><input type="text" name="datefrom" value="<c:out value="${termfrom}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.datetill"/> (${dateformat})</th><td><input type="text" name="datetill" value="<c:out value="${termtill}"/>"></td></tr>
<tr><th><cms:i18n key="pageattrpage.publicity"/></th><td><input type="checkbox" name="publicity" value="true"<c:if test="${epage.status}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="pageattrpage.main"/></th><td><input type="checkbox" name="main" value="true"<c:if test="${epage.main}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="pageattrpage.news"/></th><td><input type="checkbox" name="news" value="true"<c:if test="${epage.news}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="pageattrpage.zindex"/></th><td><input type="text" name="zindex" value="${epage.ZIndex}"></td></tr>
<tr><th><cms:i18n key="pageattrpage.summary"/></th><td><input type="checkbox" name="hassummary" value="true"<c:if test="${epage.hasSummary}"> checked</c:if>>
<textarea name="summary" rows="4" cols="60"><c:out value="${epage.summary}"/></textarea></td></tr>
<tr><th><cms:i18n key="pageattrpage.image"/></th><td><input type="checkbox" name="hasimage" value="true"<c:if test="${epage.hasImage}"> checked</c:if>>
<c:if test="${image != -1}"><img src="../rsview?id=${image}" alt=""><br></c:if>
<input type="file" name="image"> <input type="submit" formaction="uploadpagefoto.do?pid=${epage.id}" value="<cms:i18n key="pageattrpage.upload"/>"></td></tr>
</table>
<input type="submit" value="<cms:i18n key="pageattrpage.save"/>">
</form>
<c:if test="${epage.id != 0}"><p><a href="seltemplate.do?pid=${epage.id}"><cms:i18n key="pageattrpage.template"/></a></p></c:if>
<c:if test="${epage.id != 0}"><p><a href="datapermission.do?kind=page&pid=${epage.id}"><cms:i18n key="navigation.userrightsonpage"/></a></p></c:if>
<form action="newpage.do" method="post">
<input type="hidden" name="pid" value="${epage.id}">
<input type="submit" name="cancel" value="<cms:i18n key="pageattrpage.cancel"/>">
</form>
</body>
</html>
