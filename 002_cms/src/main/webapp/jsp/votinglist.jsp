<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="votingpage.questions"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="votingpage.questions"/>: <c:out value="${module.name}"/></h1>
<h2><cms:i18n key="votingpage.questionlist"/></h2>
<iframe name="query" src="moduleVotingPreview.do?mode=listquery&amp;<cms:random/>"></iframe>
<form action="moduleVotingPreview.do" method="post" target="query">
<input type="hidden" name="mode" value="addquery">
<cms:i18n key="votingpage.questionname"/> <input type="text" name="name">
<cms:i18n key="votingpage.question"/> <input type="text" name="query">
<input type="submit" value="<cms:i18n key="votingpage.addquestion"/>">
</form>
<h2><cms:i18n key="votingpage.answerlist"/></h2>
<iframe name="answ" src="moduleVotingPreview.do?mode=listansw&amp;qid=&amp;<cms:random/>"></iframe>
<form action="moduleVotingPreview.do" method="post">
<cms:i18n key="votingpage.personalchoice"/> <select name="pChoice"><option value="false"><cms:i18n key="votingpage.no"/></option><option value="true"<c:if test="${module.personalChoice}"> selected</c:if>><cms:i18n key="votingpage.yes"/></option></select>
<input type="text" name="pChoiceName" value="<c:out value="${module.personalChoiceName}"/>">
<button type="submit" name="mode" value="ok"><cms:i18n key="votingpage.ok"/></button>
<button type="submit" name="mode" value="cancel"><cms:i18n key="votingpage.cancel"/></button>
</form>
</body>
</html>
