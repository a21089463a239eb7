<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<c:set var="f" value="${sessionScope.modulefilter}"/>
<form action="filtermodules.do" method="post">
<c:if test="${f.active}"><input type="hidden" name="status" value="on"></c:if>
<cms:i18n key="modulespage.name"/> <input type="text" name="modn" value="<c:out value='${f.name}'/>">
<cms:i18n key="modulespage.type"/> <select name="modt"><option value="-">-</option>
<c:forEach var="t" items="${typelist}"><option value="${t[0]}"<c:if test="${t[0] == f.type}"> selected</c:if>><c:out value="${t[1]}"/></option></c:forEach></select>
<cms:i18n key="modulespage.author"/> <input type="text" name="moda" value="<c:out value='${f.author}'/>">
<cms:i18n key="modulespage.from"/> <input type="text" name="moddbeg" value="${f.dateBeg}" size="12">
<cms:i18n key="modulespage.to"/> <input type="text" name="moddend" value="${f.dateEnd}" size="12"> (${f.sampleDate})
<input type="submit" value="<cms:i18n key='modulespage.filter'/>">
</form>
<c:if test="${f.active}"><form action="filtermodules.do" method="post"><cms:i18n key="modulespage.filteron"/> <input type="submit" value="<cms:i18n key='modulespage.filteroff'/>"></form></c:if>
<table class="list">
<tr><th><a href="filtermodules.do?col=0"><cms:i18n key="modulespage.name"/></a></th>
<th><a href="filtermodules.do?col=1"><cms:i18n key="modulespage.type"/></a></th>
<th><a href="filtermodules.do?col=2"><cms:i18n key="modulespage.author"/></a></th>
<th><a href="filtermodules.do?col=3"><cms:i18n key="modulespage.date"/></a></th><th></th></tr>
<c:forEach var="u" items="${units}">
<tr><td><a href="editmoduleconfiguration.do?mid=${u.id}" target="_top"><c:out value="${u.name}"/></a></td>
<td><c:out value="${u.type}"/></td><td><c:out value="${u.author}"/></td>
<td>${u.getLocalizedCreationDate(sessionScope.user.locale)}</td>
<td><a href="editmoduleconfiguration.do?mid=${u.id}" target="_top"><cms:i18n key="modulespage.edit"/></a>
<a href="visualizingmoduledata.do?mid=${u.id}" target="_top"><cms:i18n key="modulespage.data"/></a>
<a href="moduleslanguages.do?mid=${u.id}" target="_top"><cms:i18n key="modulespage.languages"/></a>
<a href="delmodule.do?mid=${u.id}" target="_top"><cms:i18n key="modulespage.delete"/></a></td></tr>
</c:forEach>
<c:if test="${empty units}"><tr><td colspan="5"><cms:i18n key="modulespage.nomodules"/></td></tr></c:if>
</table>
</body>
</html>
