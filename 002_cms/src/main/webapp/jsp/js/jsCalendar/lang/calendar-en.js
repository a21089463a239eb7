/* English names of the calendar's days and months. */
Calendar._DN = ["Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"];
Calendar._MN = ["January", "February", "March", "April", "May", "June", "July", "August",
  "September", "October", "November", "December"];
