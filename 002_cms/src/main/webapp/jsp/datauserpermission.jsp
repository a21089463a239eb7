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
<p><cms:i18n key="datapermissionpage.users"/> | <a href="datagrouppermission.do"><cms:i18n key="datapermissionpage.groups"/></a></p>
<p><a href="adddatarightuser.do?did=${did}&fromrights=1"><cms:i18n key="datapermissionpage.addusers"/></a></p>
<iframe name="list" src="datauserpermission_list.do?did=${did}&<cms:random/>"></iframe>
<iframe name="rights" src="datauserpermission_rights.do?<cms:random/>"></iframe>
<form action="changedatauserpermission.do" method="post">
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<a href="<c:out value="${pageContext.request.contextPath}${sessionScope.cancelaction}"/>"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
