package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.search.Search;
import net.fenlenex.cms.modules.search.SearchStatisticsEngine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.visitor.HitCounter;

/**
 * Prepares the engine for retrieving statistics information and loads the results from the engine.
 */
public class ViewsearchstatisticsAction extends Action {

  /** Holds the current request object. */
  private HttpServletRequest request;

  /** Performs the appropriate action according to the users dialog input. */
  public Forward perform(
      HttpServlet servlet,
      HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    this.request = request;

    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    long sid = user.getSiteId();

    long startTime = parseDateParameter("startTime", true);
    long stopTime = parseDateParameter("stopTime", false);

    Search module = (Search) session.getAttribute("module");
    SearchStatisticsEngine sse = new SearchStatisticsEngine(module);
    try {
      putStatistics("words", sse.getWords(startTime, stopTime));
    } catch (DatabaseException e) {
      BundleCache bundles = new BundleCache();
      String errorText = bundles.getString(locale, "errors.databaseexception");
      return (new ErrorForward(request, errorText, session.getAttribute("returnaction").toString()));
    }

    request.setAttribute("startTime", formatDate(startTime));
    request.setAttribute("stopTime", formatDate(stopTime));

    return (new Forward("/jsp/iframe_search_statistics.jsp"));
  }

  /**
   * Returns the entered or default date value for the given field name.
   * 
   * @param name Name of the desired date parameter.
   * @param defaultToYesterday True to default to yesterday.
   * @return Date-Time for the specified date parameter.
   */
  private long parseDateParameter(String name, boolean defaultToYesterday) {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
        ((User) request.getSession().getAttribute("user")).getLocale());

    long date = 0;
    try {
      date = format.parse(request.getParameter(name)).getTime();
    } catch (Exception e) {
      date = System.currentTimeMillis();
      if (defaultToYesterday) date -= 24 * 60 * 60 * 1000;

      String strDate = formatDate(date);
      try {
        date = format.parse(strDate).getTime();
      } catch (ParseException e1) {
        Log2.logError(this.getClass(), e1);
      }
    }

    return date;
  }

  /**
   * Formats a given date to a human-readable string-encoded date+time version.
   * 
   * @param date The time in milliseconds since the epoch.
   */
  private String formatDate(long date) {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
        ((User) request.getSession().getAttribute("user")).getLocale());

    return format.format(new Date(date));
  }

  /**
   * Extracts the read statistics information and writes it to the request scope.
   * 
   * @param parameter Name of the paramter to register the hits for.
   * @param hits Hits to register under the given name.
   */
  private void putStatistics(String parameter, HitCounter hits) {
    int size = hits.uniqueCount();
    Iterator it = hits.sortedHits();
    StatisticsInformation[] statistics = new StatisticsInformation[size];

    for (int i = 0; it.hasNext() && i < size; i++) {
      net.fenlenex.cms.visitor.HitCounter.HitCount hc = (net.fenlenex.cms.visitor.HitCounter.HitCount) it.next();
      long absoluteValue = hc.getCount();
      statistics[i] = new StatisticsInformation(hc.getKey(), absoluteValue, hits.percentage(hc
          .getKey()));
    }

    request.setAttribute(parameter, statistics);
  }

  /**
   * Contains statistical information listed in a table.
   */
  public class StatisticsInformation {

    /** The item's description to display in the table. */
    private String description;

    /** The absolute number of hits to display. */
    private long counterInHits;

    /** The percentage of the hit to display in a histogram. */
    private double counterInPercent;

    /** Prevents class from being instantiated from the outside. */
    private StatisticsInformation(String description, long counterInHits, double counterInPercent) {
      this.description = description;
      this.counterInHits = counterInHits;
      this.counterInPercent = counterInPercent;
    }

    /** Returns the item's description. */
    public String getDescription() {
      return description;
    }

    /** The hits of the item as an absolute number. */
    public long getCounterInHits() {
      return counterInHits;
    }

    /** The hits of the item expressed as percentage. */
    public double getCounterInPercent() {
      return counterInPercent;
    }

  }

}
