/* The simple menu: only its first level, a section leading to its own page. The menu's array:
   [0] name, [6] style (its array of colours and font), entries from [22] on, five values each: title, address ("show-menu=NAME"
   for a section), address of the section's page, status text, 1. */
function addmenu(m) {
  _menus[m[0]] = m;
  _menuOrder.push(m[0]);
}
function dumpmenus() {
  if (_menuOrder.length == 0) return;
  var m = _menus[_menuOrder[0]];
  var s = m[6];
  var style = s ? "color:#" + s[0] + ";background:#" + s[1] + ";font-size:" + s[5] + ";" : "";
  var html = "<ul class=\"menu\">";
  for (var i = 22; i + 1 < m.length; i += 5) {
    var url = m[i + 1] || "";
    var link = url.indexOf("show-menu=") == 0 ? (m[i + 2] || "") : url;
    html += "<li>" + (link ? "<a href=\"" + link + "\" style=\"" + style + "\">" + m[i] + "</a>"
      : "<span style=\"" + style + "\">" + m[i] + "</span>") + "</li>";
  }
  document.write(html + "</ul>");
}
