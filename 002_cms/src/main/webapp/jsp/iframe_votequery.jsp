<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<form action="moduleVotingPreview.do" method="post" target="answ">
<select name="qid" size="5">${votequery}</select>
<button type="submit" name="mode" value="listansw"><cms:i18n key="votingpage.showanswers"/></button>
</form>
<form action="moduleVotingPreview.do" method="post">
<select name="id">${votequery}</select>
<cms:i18n key="votingpage.questionname"/> <input type="text" name="name">
<cms:i18n key="votingpage.question"/> <input type="text" name="query">
<button type="submit" name="mode" value="editquery"><cms:i18n key="votingpage.change"/></button>
<button type="submit" name="mode" value="remquery"><cms:i18n key="votingpage.remove"/></button>
</form>
</body>
</html>
