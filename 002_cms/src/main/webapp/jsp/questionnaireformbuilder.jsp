<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="questionnairepage.builder"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="questionnairepage.builder"/>: <c:out value="${module.name}"/></h1>
<p><a href="questionnairebuilder.do"><cms:i18n key="questionnairepage.back"/></a></p>
<iframe name="list" src="ques_ifr_htmlelements.jsp?<cms:random/>"></iframe>
<h2><cms:i18n key="questionnairepage.add"/></h2>
<table class="list">
<tr><th><cms:i18n key="questionnairepage.type"/></th><th><cms:i18n key="questionnairepage.settings"/></th></tr>
<tr><td><cms:i18n key="questionnairepage.type.textfield"/></td><td><form action="savenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="textfield">
<cms:i18n key="questionnairepage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="questionnairepage.value"/> <input type="text" name="value" size="8">
<cms:i18n key="questionnairepage.maxlength"/> <input type="text" name="maxlength" size="3">
<input type="hidden" name="class_textfield" value="">
<input type="submit" value="<cms:i18n key="questionnairepage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="questionnairepage.type.textarea"/></td><td><form action="savenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="textarea">
<cms:i18n key="questionnairepage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="questionnairepage.rows"/> <input type="text" name="rows" value="4" size="3">
<input type="hidden" name="class_textarea" value="">
<input type="submit" value="<cms:i18n key="questionnairepage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="questionnairepage.type.checkbox"/></td><td><form action="savenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="checkbox">
<cms:i18n key="questionnairepage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="questionnairepage.value"/> <input type="text" name="value" value="yes" size="8">
<label><input type="checkbox" name="checkbox"><cms:i18n key="questionnairepage.checked"/></label>
<input type="hidden" name="class_checkbox" value="">
<input type="submit" value="<cms:i18n key="questionnairepage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="questionnairepage.type.text"/></td><td><form action="savenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="text">
<cms:i18n key="questionnairepage.inscription"/> <input type="text" name="inscription">
<label><input type="checkbox" name="heading"><cms:i18n key="questionnairepage.heading"/></label>
<input type="submit" value="<cms:i18n key="questionnairepage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="questionnairepage.type.separator"/></td><td><form action="savenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="separator">
<input type="submit" value="<cms:i18n key="questionnairepage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="questionnairepage.type.popupmenu"/></td><td><form action="savenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="popupmenu">
<cms:i18n key="questionnairepage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="questionnairepage.options"/> <textarea name="optionsoflist" rows="3"></textarea>
<input type="hidden" name="class_popupmenu" value="">
<input type="submit" value="<cms:i18n key="questionnairepage.addbutton"/>"></form></td></tr>
</table>
</body>
</html>
