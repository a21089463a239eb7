<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.fenlenex.cms.modules.questionnaire.htmlelements.*" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="code" value="${module.questionnaireHtmlCode}"/>
<c:set var="types" value="${HTMLCodeProcessor.getAttributeValues('type_of_htmlelement', code)}"/>
<c:if test="${empty sessionScope.idofindicatedhtmlelement}"><c:set var="idofindicatedhtmlelement" scope="session" value=""/></c:if>
<c:if test="${not empty param.id}">
<c:set var="idofindicatedhtmlelement" scope="session" value="${param.id}"/>
<c:set var="elcode" value="${HTMLCodeProcessor.getHMLElementCode(param.id, code)}"/>
<c:set var="eltype" value="${HTMLCodeProcessor.getAttributeValue('type_of_htmlelement', elcode)}"/>
</c:if>
<c:if test="${not empty elcode}">
<c:choose>
<c:when test="${eltype == 'text'}"><c:set var="htmlelement" scope="session" value="${TextHTMLElement(elcode)}"/></c:when>
<c:when test="${eltype == 'separator'}"><c:set var="htmlelement" scope="session" value="${SeparatorElement(elcode)}"/></c:when>
<c:when test="${eltype == 'textarea'}"><c:set var="htmlelement" scope="session" value="${TextAreaHTMLElement(elcode)}"/></c:when>
<c:when test="${eltype == 'checkbox'}"><c:set var="htmlelement" scope="session" value="${CheckBoxHTMLElement(elcode)}"/></c:when>
<c:when test="${eltype == 'popupmenu'}"><c:set var="htmlelement" scope="session" value="${MenuHTMLElement(elcode)}"/></c:when>
<c:otherwise><c:set var="htmlelement" scope="session" value="${TextFieldHTMLElement(elcode)}"/></c:otherwise>
</c:choose>
</c:if>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<table class="list">
<tr><th><cms:i18n key="questionnairepage.type"/></th><th><cms:i18n key="questionnairepage.inscription"/></th><th></th></tr>
<c:forEach var="id" items="${HTMLCodeProcessor.getAttributeValues('id_of_htmlelement', code)}" varStatus="s">
<tr<c:if test="${id == sessionScope.idofindicatedhtmlelement}"> class="active"</c:if>>
<td><cms:i18n key="questionnairepage.type.${types[s.index]}"/></td>
<td><c:out value="${HTMLCodeProcessor.getHMLElementInscription(HTMLCodeProcessor.getHMLElementCode(id, code))}"/></td>
<td><a href="ques_ifr_htmlelements.jsp?id=${id}"><cms:i18n key="questionnairepage.edit"/></a>
<a href="movehtmlelement.do?id=${id}&amp;direction=up"><cms:i18n key="questionnairepage.up"/></a>
<a href="movehtmlelement.do?id=${id}&amp;direction=down"><cms:i18n key="questionnairepage.down"/></a>
<a href="deletehtmlelement.do?id=${id}" target="_top"><cms:i18n key="questionnairepage.delete"/></a></td>
</tr>
</c:forEach>
</table>
<c:if test="${not empty param.id and not empty elcode}">
<h2><cms:i18n key="questionnairepage.edit"/>: <cms:i18n key="questionnairepage.type.${eltype}"/></h2>
<form action="savehtmlelementconfig.do" method="post">
<table class="form">
<c:if test="${eltype != 'separator'}">
<tr><th><cms:i18n key="questionnairepage.inscription"/></th><td><input type="text" name="inscription" value="<c:out value="${htmlelement.inscription}"/>"></td></tr>
</c:if>
<c:if test="${eltype == 'textfield'}">
<tr><th><cms:i18n key="questionnairepage.value"/></th><td><input type="text" name="value" value="<c:out value="${htmlelement.value}"/>"></td></tr>
<tr><th><cms:i18n key="questionnairepage.maxlength"/></th><td><input type="text" name="maxlength" value="<c:out value="${htmlelement.maxlength}"/>"></td></tr>
<input type="hidden" name="class_textfield" value="<c:out value="${htmlelement.className}"/>">
</c:if>
<c:if test="${eltype == 'textarea'}">
<tr><th><cms:i18n key="questionnairepage.rows"/></th><td><input type="text" name="rows" value="<c:out value="${htmlelement.rows}"/>"></td></tr>
<input type="hidden" name="class_textarea" value="<c:out value="${htmlelement.className}"/>">
</c:if>
<c:if test="${eltype == 'checkbox'}">
<tr><th><cms:i18n key="questionnairepage.value"/></th><td><input type="text" name="value" value="<c:out value="${htmlelement.value}"/>"></td></tr>
<tr><th><cms:i18n key="questionnairepage.checked"/></th><td><input type="checkbox" name="checkbox"<c:if test="${htmlelement.checked}"> checked</c:if>></td></tr>
<input type="hidden" name="class_checkbox" value="<c:out value="${htmlelement.className}"/>">
</c:if>
<c:if test="${eltype == 'text'}">
<tr><th><cms:i18n key="questionnairepage.heading"/></th><td><input type="checkbox" name="heading"<c:if test="${htmlelement.heading}"> checked</c:if>></td></tr>
</c:if>
<c:if test="${eltype == 'popupmenu'}">
<tr><th><cms:i18n key="questionnairepage.options"/></th><td><textarea name="optionsoflist" rows="4"><c:forEach var="o" items="${htmlelement.optionsList}"><c:out value="${o}"/>
</c:forEach></textarea></td></tr>
<input type="hidden" name="class_popupmenu" value="<c:out value="${htmlelement.className}"/>">
</c:if>
</table>
<input type="submit" value="<cms:i18n key="questionnairepage.save"/>">
</form>
</c:if>
</body>
</html>
