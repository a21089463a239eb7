<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="smartnewspage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="smartnewspage.title"/></h1>
${errormsg}
<c:set var="m" value="${sessionScope.editingmenu}"/>
<form action="smartnewsline.do" method="post">
<c:forEach var="d" items="${m.source}"><input type="hidden" name="source" value="${d.id}"></c:forEach>
<table class="form">
<tr><th><cms:i18n key="smartnewspage.name"/></th><td><input type="text" name="name" value="<c:out value='${m.name}'/>"></td></tr>
<tr><th><cms:i18n key="smartnewspage.source"/></th><td>
<c:forEach var="d" items="${m.source}"><c:out value="${d.name}"/><br></c:forEach>
<input type="submit" formaction="editsmartnewssource.do" value="<cms:i18n key='smartnewspage.choose'/>"></td></tr>
<tr><th><cms:i18n key="smartnewspage.showall"/></th><td><input type="checkbox" name="showAllNews" value="true"<c:if test="${m.showAllNews}"> checked</c:if>></td></tr>
<tr><th><cms:i18n key="smartnewspage.count"/></th><td><input type="text" name="newsCount" value="${m.newsCount}" size="3"></td></tr>
<tr><th><cms:i18n key="smartnewspage.begin"/></th><td><textarea name="beginBlockStyle" rows="2" cols="60"><c:out value="${m.beginBlockStyle}"/></textarea></td></tr>
<tr><th><cms:i18n key="smartnewspage.item"/></th><td><textarea name="newsBlockStyle" rows="4" cols="60"><c:out value="${m.newsBlockStyle}"/></textarea><br><cms:i18n key="smartnewspage.tags"/></td></tr>
<tr><th><cms:i18n key="smartnewspage.end"/></th><td><textarea name="endBlockStyle" rows="2" cols="60"><c:out value="${m.endBlockStyle}"/></textarea></td></tr>
<tr><th><cms:i18n key="smartnewspage.image"/></th><td><input type="text" name="defaultImageLink" value="<c:out value='${m.defaultImageLink}'/>" size="40">
<input type="hidden" name="defaultImageName" value="<c:out value='${m.defaultImageName}'/>">
<a href="smartnewsline.do?resource=true"><cms:i18n key="smartnewspage.resources"/></a></td></tr>
</table>
<input type="submit" name="save" value="<cms:i18n key='smartnewspage.save'/>">
<input type="submit" name="cancel" value="<cms:i18n key='smartnewspage.cancel'/>">
</form>
</body>
</html>
