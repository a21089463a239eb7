<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="searchresourcepage.title"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<jsp:include page="/jsp/menu.jsp"/>
<h1><cms:i18n key="searchresourcepage.title"/></h1>
<form id="search" action="searchresource.do" method="get">
<input type="hidden" name="mode" value="resource">
<cms:i18n key="searchresourcepage.name"/> <input type="text" name="name" value="<c:out value="${param.name}"/>">
<input type="submit" value="<cms:i18n key="searchresourcepage.find"/>">
</form>
<table class="list" id="found">
<tr><th><cms:i18n key="resourcespage.name"/></th><th><cms:i18n key="resourcespage.folder"/></th></tr>
</table>
<p id="none"><cms:i18n key="searchresourcepage.none"/></p>
<c:if test="${param.mode == 'resource'}">
<script>
// The tree comes from SearchresourceAction: a section is [id,"name",,,[children and resources],],
// a resource is [id,"name",id,siteId,null,icon number]; resources are found by a part of their name.
var tree = ${sessionScope.tree};
var prefix = ${sessionScope.prefix};
var name = document.forms.search.name.value.toLowerCase();
var table = document.getElementById('found');
function walk(node, folder) {
  if (!node) return;
  if (node.length == 6 && node[4] === null && node[2] == node[0]) {
    if (node[1].toLowerCase().indexOf(name) == -1) return;
    var row = table.insertRow(-1);
    var a = document.createElement('a');
    a.href = prefix + '?id=' + node[0] + '&sid=' + node[3];
    a.target = '_blank';
    a.appendChild(document.createTextNode(node[1]));
    var cell = row.insertCell(-1);
    cell.appendChild(a);
    row.insertCell(-1).appendChild(document.createTextNode(folder));
    var none = document.getElementById('none');
    if (none) none.parentNode.removeChild(none);
    return;
  }
  var children = node[4];
  if (children) for (var i = 0; i < children.length; i++) walk(children[i], node[1]);
}
walk(tree, '');
</script>
</c:if>
</body>
</html>
