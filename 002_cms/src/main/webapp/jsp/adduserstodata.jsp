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
<iframe name="list" src="adduserlisttodata.do?did=${data.id}&<cms:random/>"></iframe>
<p><a href="datapermission.do?pid=${data.id}"><cms:i18n key="usermainoptionspage.cancel"/></a></p>
</body>
</html>
