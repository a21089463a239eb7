/* A menu's array: [0] name, [4] border, [6] style (its array of colours and font), [11] horizontal, entries from [22] on, five
   values each: title, address ("show-menu=NAME" opens the sub menu NAME), address of the
   section's page, status text, 1. Sub menus open under the mouse. */
function addmenu(m) {
  _menus[m[0]] = m;
  _menuOrder.push(m[0]);
}
function _menuStyle(m) {
  var s = m[6];
  if (!s) return "";
  return "color:#" + s[0] + ";background:#" + s[1] + ";font-size:" + s[5]
    + ";font-family:" + s[8] + ";padding:" + s[9] + "px;";
}
function _menuHtml(name, popup) {
  var m = _menus[name];
  if (!m) return "";
  var html = "<ul class=\"menu\"" + (popup ? " style=\"display:none\"" : "") + ">";
  for (var i = 22; i + 1 < m.length; i += 5) {
    var title = m[i], url = m[i + 1] || "", page = m[i + 2] || "";
    var sub = url.indexOf("show-menu=") == 0 ? url.substring(10) : "";
    var link = sub ? page : url;
    var item = link ? "<a href=\"" + link + "\" style=\"" + _menuStyle(m) + "\">" + title + "</a>"
      : "<span style=\"" + _menuStyle(m) + "\">" + title + "</span>";
    if (sub) {
      html += "<li onmouseover=\"this.lastChild.style.display='block'\""
        + " onmouseout=\"this.lastChild.style.display='none'\">" + item + _menuHtml(sub, true) + "</li>";
    } else {
      html += "<li>" + item + "</li>";
    }
  }
  return html + "</ul>";
}
function dumpmenus() {
  if (_menuOrder.length > 0) document.write(_menuHtml(_menuOrder[0], false));
}
