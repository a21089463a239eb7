<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="delegatepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="delegatepage.title"/></h1>
<c:set var="m" value="${sessionScope.module}"/>
<h2><cms:i18n key="delegatepage.add"/></h2>
<form action="delegateAddToTable.do" method="post">
<cms:i18n key="delegatepage.page"/> <select name="page_path">
<c:forEach var="p" items="${pageslist}"><option value="${p.id}"><c:out value="${p.section}"/> / <c:out value="${p.name}"/></option></c:forEach>
</select>
<cms:i18n key="delegatepage.module"/> <select name="module_id">
<c:forEach var="u" items="${units}"><c:if test="${u.id != m.id}"><option value="${u.id}"><c:out value="${u.name}"/> (<c:out value="${u.type}"/>)</option></c:if></c:forEach>
</select>
<input type="submit" value="<cms:i18n key='delegatepage.addbutton'/>">
</form>
<h2><cms:i18n key="delegatepage.table"/></h2>
<iframe name="table" src="delegateDelFromTable.do?<cms:random/>"></iframe>
<form action="savemoduleconfiguration.do" method="post">
<cms:i18n key="delegatepage.name"/> <input type="text" name="name" value="<c:out value='${m.name}'/>">
<input type="submit" value="<cms:i18n key='delegatepage.save'/>"> <a href="modules.do"><cms:i18n key="delegatepage.cancel"/></a>
</form>
<h2><cms:i18n key="delegatepage.lists"/></h2>
<iframe name="lists" src="delegateLists.do?<cms:random/>"></iframe>
</body>
</html>
