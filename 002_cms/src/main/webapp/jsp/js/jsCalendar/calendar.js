/* The month calendar that the calendar module shows on the site's pages: a table of one month,
   its days that disableFunc leaves enabled are links, and a click on one of them calls the
   callback with calendar.date set to that day and calendar.dateClicked true. */
function Calendar(params) {
  this.params = params;
  this.date = params.date_sel ? new Date(params.date_sel.getTime()) : new Date();
  this.dateClicked = false;
  this.shown = new Date(this.date.getFullYear(), this.date.getMonth(), 1);
}
Calendar._DN = ["Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"];
Calendar._MN = ["January", "February", "March", "April", "May", "June", "July", "August",
  "September", "October", "November", "December"];
Calendar.prototype.isDisabled = function (date) {
  return this.params.disableFunc ? this.params.disableFunc(date) : false;
};
Calendar.prototype.move = function (months) {
  var d = new Date(this.shown.getFullYear(), this.shown.getMonth() + months, 1);
  var range = this.params.range;
  if (range && (d.getFullYear() < range[0] || d.getFullYear() > range[1])) return;
  this.shown = d;
  this.render();
};
Calendar.prototype.select = function (day) {
  this.date = new Date(this.shown.getFullYear(), this.shown.getMonth(), day);
  this.dateClicked = true;
  if (this.params.flatCallback) this.params.flatCallback(this);
};
Calendar.prototype.render = function () {
  var self = this, doc = document;
  var box = doc.getElementById(this.params.flat);
  var year = this.shown.getFullYear(), month = this.shown.getMonth();
  var first = this.params.mondayFirst ? 1 : 0;
  var table = doc.createElement("table");
  table.className = "calendar";
  var head = table.insertRow(-1), cell;
  cell = head.insertCell(-1); cell.innerHTML = "&laquo;"; cell.className = "nav";
  cell.onclick = function () { self.move(-1); };
  cell = head.insertCell(-1); cell.colSpan = this.params.weekNumbers ? 6 : 5;
  cell.className = "title"; cell.appendChild(doc.createTextNode(Calendar._MN[month] + " " + year));
  cell = head.insertCell(-1); cell.innerHTML = "&raquo;"; cell.className = "nav";
  cell.onclick = function () { self.move(1); };
  var names = table.insertRow(-1);
  if (this.params.weekNumbers) names.insertCell(-1).className = "wn";
  for (var i = 0; i < 7; i++) {
    cell = names.insertCell(-1); cell.className = "name";
    cell.appendChild(doc.createTextNode(Calendar._DN[(i + first) % 7].substr(0, 2)));
  }
  var day = new Date(year, month, 1);
  day.setDate(1 - (day.getDay() - first + 7) % 7);
  while (day.getMonth() == month || day < new Date(year, month, 1)) {
    var row = table.insertRow(-1);
    if (this.params.weekNumbers) {
      cell = row.insertCell(-1); cell.className = "wn";
      var jan = new Date(day.getFullYear(), 0, 1);
      cell.appendChild(doc.createTextNode(Math.ceil(((day - jan) / 86400000 + jan.getDay() + 1) / 7)));
    }
    for (i = 0; i < 7; i++) {
      cell = row.insertCell(-1);
      if (day.getMonth() == month) {
        cell.appendChild(doc.createTextNode(day.getDate()));
        if (this.isDisabled(day)) {
          cell.className = "day disabled";
        } else {
          cell.className = "day";
          cell.onclick = (function (d) { return function () { self.select(d); }; })(day.getDate());
        }
        if (this.dateClicked || this.params.date_sel) {
          if (day.getDate() == this.date.getDate() && month == this.date.getMonth()
              && year == this.date.getFullYear()) cell.className += " selected";
        }
      }
      day.setDate(day.getDate() + 1);
    }
  }
  while (box.firstChild) box.removeChild(box.firstChild);
  box.appendChild(table);
};
