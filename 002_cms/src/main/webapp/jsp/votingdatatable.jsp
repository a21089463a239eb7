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
<h1><cms:i18n key="votingpage.results"/>: <c:out value="${vname}"/></h1>
<p><c:out value="${vsubj}"/> (<c:out value="${vdate}"/>)</p>
<p><a href="moduleVotingData.do?mid=${mid}"><cms:i18n key="votingpage.back"/></a></p>
<table class="list">
<tr><th></th><th><cms:i18n key="votingpage.answer"/></th><th></th><th><cms:i18n key="votingpage.votes"/></th><th></th><th colspan="2"><cms:i18n key="votingpage.share"/></th><th></th></tr>
${data}
</table>
<p><cms:i18n key="votingpage.personalchoice"/>: ${persCount} (${persPercent}%)</p>
</body>
</html>
