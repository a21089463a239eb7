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
<p><a href="datapermission.do?pid=${did}"><cms:i18n key="datapermissionpage.users"/></a> | <cms:i18n key="datapermissionpage.groups"/></p>
<p><a href="adddatarightgroup.do?did=${did}&fromrights=1"><cms:i18n key="datapermissionpage.addgroups"/></a></p>
<iframe name="list" src="datagrouppermission_list.do?did=${did}&<cms:random/>"></iframe>
<iframe name="rights" src="datagrouppermission_rights.do?<cms:random/>"></iframe>
<form action="changedatagrouppermission.do" method="post">
<input type="submit" value="<cms:i18n key="usermainoptionspage.save"/>">
<a href="<c:out value="${pageContext.request.contextPath}${sessionScope.cancelaction}"/>"><cms:i18n key="usermainoptionspage.cancel"/></a>
</form>
</body>
</html>
