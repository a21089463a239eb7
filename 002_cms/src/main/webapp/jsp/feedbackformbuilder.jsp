<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="feedbackpage.builder"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
<script>
// the address book is sent as lines of "name", character 127, "address"
function joinAddressBook(form) {
  var lines = form.recipients.value.split(/\r?\n/), names = [], book = [];
  for (var i = 0; i < lines.length; i++) {
    var line = lines[i].replace(/^\s+|\s+$/g, ""), sep = line.lastIndexOf(" ");
    if (sep > 0) { names.push(line.substring(0, sep)); book.push(line.substring(0, sep) + "\x7f" + line.substring(sep + 1)); }
  }
  form.optionsoflist.value = names.join("\n");
  form.addressbook.value = book.join("\n");
  return true;
}
</script>
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="feedbackpage.builder"/>: <c:out value="${module.name}"/></h1>
<p><a href="feedbackpreviewlink.do"><cms:i18n key="feedbackpage.back"/></a></p>
<iframe name="list" src="feedback_ifr_htmlelements.jsp?<cms:random/>"></iframe>
<h2><cms:i18n key="feedbackpage.add"/></h2>
<table class="list">
<tr><th><cms:i18n key="feedbackpage.type"/></th><th><cms:i18n key="feedbackpage.settings"/></th></tr>
<tr><td><cms:i18n key="feedbackpage.type.textfield"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="0">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="feedbackpage.value"/> <input type="text" name="value" size="8">
<cms:i18n key="feedbackpage.maxlength"/> <input type="text" name="maxlength" size="3">
<input type="hidden" name="class_textfield" value="">
<label><input type="checkbox" name="__required"><cms:i18n key="feedbackpage.requiredfield"/></label>
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.textarea"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="1">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="feedbackpage.rows"/> <input type="text" name="rows" value="4" size="3">
<input type="hidden" name="class_textarea" value="">
<label><input type="checkbox" name="__required"><cms:i18n key="feedbackpage.requiredfield"/></label>
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.checkbox"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="2">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="feedbackpage.value"/> <input type="text" name="value" value="yes" size="8">
<label><input type="checkbox" name="checkbox"><cms:i18n key="feedbackpage.checked"/></label>
<input type="hidden" name="class_checkbox" value="">
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.text"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="3">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<label><input type="checkbox" name="heading"><cms:i18n key="feedbackpage.heading"/></label>
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.separator"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="4">
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.popupmenu"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="5">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="feedbackpage.options"/> <textarea name="optionsoflist" rows="3"></textarea>
<input type="hidden" name="class_popupmenu" value="">
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.radiobutton"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="9">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="feedbackpage.options"/> <textarea name="optionsoflist" rows="3"></textarea>
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.returnaddress"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="6"><input type="hidden" name="name" value="returnaddress">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<input type="hidden" name="value" value=""><input type="hidden" name="maxlength" value=""><input type="hidden" name="class_textfield" value="">
<label><input type="checkbox" name="__required"><cms:i18n key="feedbackpage.requiredfield"/></label>
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.subject"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list">
<input type="hidden" name="newelementtype" value="8"><input type="hidden" name="name" value="subject">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<input type="hidden" name="value" value=""><input type="hidden" name="maxlength" value=""><input type="hidden" name="class_textfield" value="">
<label><input type="checkbox" name="__required"><cms:i18n key="feedbackpage.requiredfield"/></label>
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
<tr><td><cms:i18n key="feedbackpage.type.destinationaddress"/></td><td><form action="feedbacksavenewhtmlelement.do" method="post" target="list" onsubmit="return joinAddressBook(this)">
<input type="hidden" name="newelementtype" value="7"><input type="hidden" name="name" value="destinationaddress">
<cms:i18n key="feedbackpage.inscription"/> <input type="text" name="inscription">
<cms:i18n key="feedbackpage.recipients"/> <textarea name="recipients" rows="3"></textarea>
<input type="hidden" name="optionsoflist" value=""><input type="hidden" name="addressbook" value=""><input type="hidden" name="class_popupmenu" value="">
<input type="submit" value="<cms:i18n key="feedbackpage.addbutton"/>"></form></td></tr>
</table>
</body>
</html>
