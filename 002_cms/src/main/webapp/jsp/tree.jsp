<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<cms:errorbox/>
<ul id="tree" class="tree"></ul>
<script>
// The tree comes from TreeAction as nested arrays: [id,'name',type,noaccess,'path',hascontent,children...];
// type 0 is the site, 1 and 10 sections, 2 and 11 pages, 3 to 9 resources.
var tree = [<c:out value="${sessionScope.tree.tree}" escapeXml="false"/>][0];
var current = '<c:out value="${sessionScope.tree.nodeid}"/>';
var actions = '<c:out value="${sessionScope.tree.actions}"/>';
var currentType = -1;
// The visitors tree of a site area (VisitorstreeAction): a group or visitor of the area ("in") is
// taken out of it, one outside it ("out") is added; the area's own tree is shown in the frame "in".
var visitorsIn = '<c:out value="${sessionScope.in_}"/>' == 'true';
var area = '<c:out value="${sessionScope.areaId}"/>';
function item(n) {
  var li = document.createElement('li');
  var a = document.createElement('a');
  a.href = 'tree.do?id=' + n[0];
  if (actions == 'visitorsActions') {
    a.removeAttribute('href');
    if (/^[gv][0-9]/.test(n[0])) {
      a.href = 'visitorsareas.do?visitor_mode=' + (visitorsIn ? 'delete_visitor' : 'add_visitor') + '&vid=' + n[0] + '&did=' + area + '&areaId=' + area;
      a.target = 'in';
    }
  }
  a.title = n[4];
  a.appendChild(document.createTextNode(n[1]));
  if (n[2] == 10 || n[2] == 11) a.className = 'secure';
  if (n[0] == current) { a.className = 'active'; currentType = n[2]; }
  li.appendChild(a);
  if (n.length > 6) {
    var ul = document.createElement('ul');
    for (var i = 6; i < n.length; i++) ul.appendChild(item(n[i]));
    li.appendChild(ul);
  } else if (n[5] == 1) {
    li.appendChild(document.createTextNode(' +'));
  }
  return li;
}
if (tree) document.getElementById('tree').appendChild(item(tree));
// On the visitors pages a chosen section or page is the site area of their forms.
for (var i = 0; i < parent.document.forms.length; i++) {
  var vf = parent.document.forms[i];
  if (vf.visitor_mode && actions == 'emptyActions' && currentType != -1) { if (vf.mid) vf.mid.value = current; if (vf.did) vf.did.value = current; }
}
if (actions == 'visitorsActions' && visitorsIn && parent.out) parent.out.location.reload();
// A chosen section is the destination of a form of the page that holds the tree (copy and move),
// and on the site tree, the sections page and the resources page it opens its list.
if (currentType == 0 || currentType == 1 || currentType == 10) {
  var f = parent.document.forms;
  for (var i = 0; i < f.length; i++) if (f[i].destid) f[i].destid.value = current;
  if (actions == 'siteActions' && parent.iframe2) parent.iframe2.location.href = 'datalist.do?id=' + current + '&r=' + Math.random();
  if (actions == 'resourceActions' && parent.list) parent.list.location.href = 'resourceslist.do?id=' + current + '&r=' + Math.random();
}
</script>
</body>
</html>
