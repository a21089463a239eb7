<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<title><cms:i18n key="printversionpage.image"/></title>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<h1><cms:i18n key="printversionpage.image"/></h1>
<ul id="tree"></ul>
<p><a href="moduleprintversion.do"><cms:i18n key="printversionpage.back"/></a></p>
<script>
// a node is [id, "name", , , [children and resources]]; a resource is [id, "name", id, site, null, icon]
var tree = ${tree}, icons = ${icons}, prefix = ${prefix};
function show(node, list) {
  if (!node) return;
  var li = document.createElement("li");
  if (node.length > 5) {
    var a = document.createElement("a");
    a.href = "moduleprintversion.do?mode=preview&image=" + encodeURIComponent(prefix + "?id=" + node[0] + "&sid=" + node[3]) + "&imagename=" + encodeURIComponent(node[1]);
    a.appendChild(document.createTextNode(node[1]));
    li.appendChild(a);
  } else {
    li.appendChild(document.createTextNode(node[1]));
    var ul = document.createElement("ul");
    var children = node[4] || [];
    for (var i = 0; i < children.length; i++) show(children[i], ul);
    li.appendChild(ul);
  }
  list.appendChild(li);
}
show(tree, document.getElementById("tree"));
</script>
</body>
</html>
