<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:if test="${not empty param.qid}">
<form action="moduleVotingPreview.do" method="post">
<input type="hidden" name="qid" value="<c:out value="${param.qid}"/>">
<select name="answid" size="5">${voteanswer}</select>
<cms:i18n key="votingpage.answer"/> <input type="text" name="name">
<button type="submit" name="mode" value="editansw"><cms:i18n key="votingpage.change"/></button>
<button type="submit" name="mode" value="remansw"><cms:i18n key="votingpage.remove"/></button>
</form>
<form action="moduleVotingPreview.do" method="post">
<input type="hidden" name="mode" value="addansw">
<input type="hidden" name="qid" value="<c:out value="${param.qid}"/>">
<cms:i18n key="votingpage.answer"/> <input type="text" name="name">
<input type="submit" value="<cms:i18n key="votingpage.addanswer"/>">
</form>
</c:if>
</body>
</html>
