<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.modules.questionnaire.htmlelements.*" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="questionnairepage.results"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="questionnairepage.results"/>: <c:out value="${questionnairename}"/></h1>
<p><cms:i18n key="questionnairepage.count"/>: ${dataTable.size()}</p>
<table class="list">
<tr><th><cms:i18n key="questionnairepage.date"/></th><th><cms:i18n key="questionnairepage.answers"/></th></tr>
<c:forEach var="row" items="${dataTable}">
<tr><td><c:out value="${row.key}"/></td><td>
<c:forEach var="answer" items="${row.value}">
<c:set var="label" value="${HTMLCodeProcessor.getHMLElementInscription(HTMLCodeProcessor.getHMLElementCode(answer.key, module.questionnaireHtmlCode))}"/>
<c:out value="${empty label ? answer.key : label}"/>: <c:out value="${answer.value}"/><br>
</c:forEach>
</td></tr>
</c:forEach>
</table>
</body>
</html>
