<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="votingpage.results"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="votingpage.results"/>: <c:out value="${mname}"/></h1>
<table class="list">
<tr><th></th><th><cms:i18n key="votingpage.questionname"/></th><th></th><th><cms:i18n key="votingpage.date"/></th><th></th><th><cms:i18n key="votingpage.votes"/></th><th></th></tr>
${data}
</table>
</body>
</html>
