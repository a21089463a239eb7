/* Calendar.setup({flat: id of the box, flatCallback, disableFunc, date_sel, range, mondayFirst,
   weekNumbers}) shows the calendar in the box once the page has loaded. */
Calendar.setup = function (params) {
  var cal = new Calendar(params);
  var show = function () { cal.render(); };
  if (document.getElementById(params.flat)) show();
  else if (window.addEventListener) window.addEventListener("load", show, false);
  return cal;
};
