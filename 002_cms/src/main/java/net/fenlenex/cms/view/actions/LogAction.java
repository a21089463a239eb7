/*
 * Renders the event log for a date and time range chosen on a form. If any of the four range
 * fields is missing, the form is prefilled with the current date and time. Otherwise each field is
 * checked on its own against the user's locale, and the fields are combined into two epoch
 * instants and handed to LogReader. The entries it returns are written one per line into the "log"
 * request attribute. A parse failure at either stage goes to showParseError, and a successful read
 * echoes the range and queues a logger event.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.logging.LogEntry;
import net.fenlenex.cms.logic.util.logging.LogReader;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class LogAction extends Action {

  public Forward perform(HttpServlet servlet, HttpServletRequest request, 
      HttpServletResponse response) throws IOException, ServletException {
    
    // The "empty" parameter returns before anything else, including the session and user lookups
    // below.
    if(request.getParameter("empty") != null) {
      
      return new Forward("/jsp/empty.jsp");
    }
        
    HttpSession session = request.getSession();
    User usr = (User)session.getAttribute("user");
    // Every date and time format in this class is built from this locale, so the form text must
    // follow this locale's MEDIUM date and time patterns.
    Locale thisLocale = usr.getLocale();

    StringWriter w = new StringWriter();

    String fromDate = request.getParameter("fromdate");
    String toDate = request.getParameter("todate");
    String fromTime = request.getParameter("fromtime");
    String toTime = request.getParameter("totime");
    
    // A missing field counts as a first visit; the writer is still empty at this point, so "log"
    // becomes an empty string and the plain form page is used rather than the iframe page.
    if(fromDate == null 
        || toDate == null 
        || fromTime == null 
        || toTime == null) {
      
      // Form was called without dates and times, so we show the defaults
      setDefaultDates(request, thisLocale);
      
      request.setAttribute("log", w.toString());
      
      return new Forward("/jsp/log.jsp");      
    }

    try {
      // DateFormat.parse(String) only needs a match at the start of the text, so these checks can
      // pass on input the combined parse below still rejects; the ParseException catch at the end
      // sends that case to the same error view.
      if (!isValidDate(fromDate, thisLocale)
          || !isValidDate(toDate, thisLocale) 
          || !isValidTime(fromTime, thisLocale) 
          || !isValidTime(toTime, thisLocale)) {

        // If only one of the fields has an invalid time or date format we show a 
        // parsing error.
        return showParseError(request, thisLocale);
        
      }
    
      final String s = System.getProperty("line.separator");
    
      // Parse dates and times
      long from = parseDateTime(fromDate, fromTime, thisLocale);
      long to = parseDateTime(toDate, toTime, thisLocale);
    
      LogEntry[] em;
          
      try {
        // Each entry is followed by the platform line separator, so the output ends in a separator
        // whenever at least one entry is read.
        em = LogReader.readEntries(from, to);
      
        for(int i = 0; i < em.length; i++) {
            
          w.write(em[i].toString());
          w.write(s);
        
        }
      } catch(OutOfMemoryError e) {
        // If the log is too large we show a warning together with the output
        // written so far.
        BundleCache bundleCache = new BundleCache();       
        String heading = bundleCache.getString(thisLocale, 
        "errorbox.warning_title");      
        String msg = bundleCache.getString(thisLocale, 
      		"log.toolonglog");
        // The warning goes into the session rather than the request, and whatever was written to w
        // before the error is still returned as the log.
        session.setAttribute("hint", 
      		new ErrorBoxBean(heading, msg));
        
        setDefaultDates(request, thisLocale);
      }
    
      // The range is echoed by reformatting the parsed instants in the same MEDIUM patterns, not
      // by copying the raw parameters back.
      Date dFrom = new Date(from);
      Date dTo = new Date(to);
      
      DateFormat dateFormat = getDateFormat(thisLocale);
      DateFormat timeFormat = getTimeFormat(thisLocale);

      request.setAttribute("fromdate", dateFormat.format(dFrom));
      request.setAttribute("todate", dateFormat.format(dTo));
      request.setAttribute("fromtime", timeFormat.format(dFrom));
      request.setAttribute("totime", timeFormat.format(dTo));
    
      request.setAttribute("log", w.toString());

      // The event carries the requested range as two new Date objects built from the same
      // millisecond values.
      EventLog.queueLoggerEvent(87, 
          usr, 
          new Object[] {new Date(from), new Date(to)});

      return new Forward("/jsp/iframe_log.jsp");
    }
    catch(ParseException ex) {
      return showParseError(request, thisLocale);
    }
  }
  
  /**
   * This is the shared error exit for the field checks and for a failed combined parse. A
   * localised warning box goes into the session under "hint", the log is cleared, the fields are
   * reset to now, and the iframe view is returned.
   */
  private Forward showParseError(HttpServletRequest request, Locale thisLocale) {
            
    BundleCache bundleCache = new BundleCache();
    
    String heading = bundleCache.getString(thisLocale, 
    "errorbox.warning_title");
    String msg = bundleCache.getString(thisLocale, 
  		"log.parseError");
    
    HttpSession session = request.getSession();
    session.setAttribute("hint", 
  		new ErrorBoxBean(heading, msg));          
    
    request.setAttribute("log", "");
  
    setDefaultDates(request, thisLocale);
    
    return new Forward("/jsp/iframe_log.jsp");
        
  }
  
  /**
   * All four fields are formatted from one Date taken at call time, so from and to start out
   * equal.
   */
  private void setDefaultDates(HttpServletRequest request, Locale thisLocale) {
      
    Date d = new Date();
    
    DateFormat dateFormat = getDateFormat(thisLocale);
    DateFormat timeFormat = getTimeFormat(thisLocale);
    
    String sDate = dateFormat.format(d);
    String sTime = timeFormat.format(d);
    
    request.setAttribute("fromdate", sDate);
    request.setAttribute("todate", sDate);
    request.setAttribute("fromtime", sTime);
    request.setAttribute("totime", sTime);     
            
  }

  /**
   * Any exception from the engine lookup or the permission check becomes a denial rather than
   * propagating.
   */
  public boolean checkPermission(User usr) {
    usr.getPermission();
    try {
      Engine logic = Engine.getInstance();
      // Permission flag for viewing the log
      boolean hasPerm = logic.hasAnyPermission(usr, 8388608L);
      return hasPerm;
    }
    catch(Exception ex) {
      return false;
    }
  }
  
  /**
   * A fresh format is created on each call; nothing is cached or shared between requests.
   */
  private DateFormat getDateFormat(Locale loc) {
    
    return DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
    
  }
  
  private DateFormat getTimeFormat(Locale loc) {
    
    return DateFormat.getTimeInstance(DateFormat.MEDIUM, loc);

  }
  
  /**
   * Joins date and time with one space and parses them with the locale's MEDIUM date pattern, a
   * space and its MEDIUM time pattern, the forms the page shows. Returns milliseconds since the
   * epoch.
   */
  private long parseDateTime(String sDate, String sTime, 
      Locale loc) throws ParseException {
    
    // Create date and time format depending on user’s locale
    DateFormat dateTimeFormat = new java.text.SimpleDateFormat(
      ((java.text.SimpleDateFormat)getDateFormat(loc)).toPattern() + " "
      + ((java.text.SimpleDateFormat)getTimeFormat(loc)).toPattern(), loc);
    
    // Date and time are joined with a single space to match the space placed between the two
    // patterns above.
    StringBuffer sb = new StringBuffer();
    sb.append(sDate);
    sb.append(" ");
    sb.append(sTime);
    
    Date d = dateTimeFormat.parse(sb.toString());
    
    return d.getTime();
    
  }
  
  /**
   * Returns true exactly when parse succeeds; the parsed Date itself is discarded.
   */
  private boolean isValidTime(String sTime, Locale loc) {
      
    DateFormat timeFormat = getTimeFormat(loc);
    
    try {
      Date d = timeFormat.parse(sTime);
      return true;
    }
    catch(ParseException ex) {
      return false;
    }
            
  }
  
  private boolean isValidDate(String sDate, Locale loc) {
    
    DateFormat dateFormat = getDateFormat(loc);
    
    try {
      Date d = dateFormat.parse(sDate);
      return true;
    }
    catch(ParseException ex) {
      return false;
    }
        
  }
  
}
