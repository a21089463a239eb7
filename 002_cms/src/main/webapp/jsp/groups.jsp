<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="groupspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="groupspage.title"/></h1>
<p><a href="editgroup.do?create=1"><cms:i18n key="groupspage.newgroup"/></a>
<c:if test="${activegroup != 0}"><a href="addusertogroup.do?number=${activegroup}&fromgroups=1"><cms:i18n key="groupspage.addusers"/></a></c:if></p>
<iframe name="list" src="groupslist.do?number=${activegroup}&<cms:random/>"></iframe>
<h2><cms:i18n key="groupspage.members"/></h2>
<iframe name="users" src="groupuserslist.do?gid=${activegroup}&<cms:random/>"></iframe>
</body>
</html>
