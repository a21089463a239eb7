package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.visitor.HitCounter;
import net.fenlenex.cms.visitor.VisitorStatistics;

/**
 * This action prepares the data needed for the topstatistics screen.
 * 
 */
public class TopstatisticsAction extends Action {
		
	/**
	 * Both fields are set at the start of perform and read by the helper methods. They always hold
	 * the values of the latest request handled by this instance.
	 */
	private int maxLines = 0;
	private HttpServletRequest request;
	
	/**
	 * <p>Processes a page request.</p>
	 * @param servlet The servlet handling the request.
	 * @param request The request that the servlet engine gives to the servlet.
	 * @param response The response object for this transmission.
	 */
	public Forward perform (
		HttpServlet servlet,
		HttpServletRequest request,
		HttpServletResponse response
		)
		throws IOException, ServletException {
				
		// Memorize request.
		this.request = request;

		// Get session object.
		HttpSession session = request.getSession();
		
		// Get user object from session.
		User user = (User)session.getAttribute("user");

		// Create locale from the user's language.
		Locale locale = new Locale(user.getLanguage(), "");
														        
		// Get site id.
		long siteId = user.getSiteId();
		
		// Get currently selected time span reflected by parameters startTime and stopTime. Proper defaults will be applied for initial
		// calls.
		long startTime = parseTimeParam("startTime", true);
		// With no usable parameters the span is the last 24 hours: the stop time is now and the
		// start time is one day earlier.
		long stopTime = parseTimeParam("stopTime", false);
				
		// Get the (maximum) number of rows to be shown per statistics result. Negative values will be corrected and invalid values
		// (including no value at all) will be set to default value of ten.
		try {
			// parseInt of a missing parameter throws NumberFormatException, so no parameter gives
			// 10. "-5" gives 5 and "0" gives empty lists.
			this.maxLines = Math.abs(Integer.parseInt(request.getParameter("lines")));
		} catch (NumberFormatException e) {
			this.maxLines = 10;
		}
		
		// Get parameters for general options.
		boolean notIgnoreVersion = Boolean.valueOf(request.getParameter("notIgnoreVersion")).booleanValue();		
		// Only "true" in any letter case gives true. A missing parameter gives false.
		boolean takeIntoReviewPage = Boolean.valueOf(request.getParameter("takeIntoReviewPage")).booleanValue();

		// Now issue one query after another.
		VisitorStatistics visits = new VisitorStatistics();
		try {
		  // maxLines must be set before these calls because setStatisticsAttribute truncates each
		  // list to it. The attribute names are the keys the JSP reads.
		  setStatisticsAttribute("browsers", visits.getPageUrls(startTime, stopTime, notIgnoreVersion, siteId));
		  setStatisticsAttribute("locales", visits.getVisitedPaths(startTime, stopTime, siteId));
		  setStatisticsAttribute("OSs", visits.getPageTitles(startTime, stopTime, siteId));
		  setStatisticsAttribute("hosts", visits.getHostNames(startTime, stopTime, siteId));
		  setStatisticsAttribute("URIs", visits.getRequestedPaths(startTime, stopTime, siteId));
		  setStatisticsAttribute("sections", visits.getDirectories(startTime, stopTime, siteId));

			// Format review time and average duration of stay -> create a locale specific number format instance
			// containing tailored settings.
			NumberFormat format = NumberFormat.getInstance(locale);
			format.setParseIntegerOnly(true);
			// Exactly two digits per field: 5 is shown as "05", and 125 keeps only its last two
			// digits, "25".
			format.setMinimumIntegerDigits(2);
			format.setMaximumIntegerDigits(2);
			Calendar calendar = Calendar.getInstance(locale);
			
			// Time zone looked up by the language code; unknown ids fall back to GMT.
			calendar.setTimeZone(TimeZone.getTimeZone(locale.getLanguage()));
			
			// Format average review time per page.
			calendar.setTime(new Date(visits.getAverageTimePerPage(startTime, stopTime, siteId)));
			// The average in milliseconds is read as a point in time, and its clock fields are
			// printed. In GMT, 3,723,000 ms shows as 01:02:03. Calendar.HOUR_OF_DAY runs from 0 to 23,
			// so a duration of 13 hours shows as 13.
			request.setAttribute("reviewTime", new StringBuffer().append(format.format(calendar.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(format.format(calendar.get(Calendar.MINUTE))).append(":").append(format.format(calendar.get(Calendar.SECOND)))
				.toString());

			// Format average stay time which is a duration in milliseconds.
			calendar.setTime(new Date(visits.getAverageDuration(startTime, stopTime, takeIntoReviewPage, siteId)));
			request.setAttribute("stayTime", new StringBuffer().append(format.format(calendar.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(format.format(calendar.get(Calendar.MINUTE))).append(":").append(format.format(calendar.get(Calendar.SECOND)))
				.toString());

		} catch (DatabaseException de) {
      Log2.logError(getClass(), de);
      BundleCache bundleCache = new BundleCache();
      // Requires a "returnaction" attribute in the session to build the way back.
      return new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception"),
          session.getAttribute("returnaction").toString());
		}

		// Set further attributes the jsp page needs.
		request.setAttribute("startTime", formatTime(startTime));
		// Uses the medium date and time format of user.getLocale(). The number format above uses a
		// locale built from user.getLanguage().
		request.setAttribute("stopTime", formatTime(stopTime));
		// Echoes the corrected value, so a request with "-5" shows 5.
		request.setAttribute("lines", Integer.toString(this.maxLines));
		
		// Queue event in the system event log.
		EventLog.queueLoggerEvent(86, user, new Object[] { new Date(startTime), new Date(stopTime) });
		
		return new Forward("/jsp/iframe_statistics.jsp");
	}
	
	/**
	 * Parse a time value coming with a request parameter of the specified name. If the parameter is missing or can't be parsed
	 * a default is applied: the current time, or the same time a day before if <code>defaultToYesterday</code> is set. The default
	 * is formatted and parsed again so it has the precision of the date format.
	 * 
	 * @param parameterName Name of request parameter to be evaluated.
	 * @param defaultToYesterday Flag signaling if the time at the same time day before shall be used as default in case of any failure
	 * on this method.
	 * @return Time to be used in milliseconds since 1970.
	 */
	private long parseTimeParam(String parameterName, boolean defaultToYesterday) {

		// Create date format instance which will be reused.
		DateFormat format = createDateFormat();
		
		// Try to parse the parameter into a date which is then returned as milliseconds.
		long result = 0;
		try {
			// A missing parameter makes parse throw as well, so every failure falls through to the
			// default below.
			result = format.parse(request.getParameter(parameterName)).getTime();
		} catch (Exception e) {
			result = System.currentTimeMillis();
			if (defaultToYesterday) {
				// One day in milliseconds: 24 * 60 * 60 * 1000.
				result -= 86400000;
			}
			// Use the same date format again so the parts not covered by the format are cut away. If parsing the result back
			// fails it's no problem so this can be fully ignored.
			String formatted = formatTime(result);
			try {
				// The medium format drops milliseconds, so 12:34:56.789 becomes 12:34:56.000. The
				// default then equals the value shown in the form.
				result = format.parse(formatted).getTime();
			} catch (ParseException fe) {
				// Parsing failed, leaving result to its current value.
			}
		}
		
		return result;
	}
	
	/**
	 * Format milliseconds into a localized string using the locale's medium date and time format.
	 * 
	 * @param milliseconds Milliseconds to be formatted.
	 * @return Milliseconds formatted. 
	 */
	private String formatTime(long milliseconds) {
		return createDateFormat().format(new Date(milliseconds));
	}
	
	/**
	 * Local convenience method to create the date format needed for this class that is reused in several methods.
	 * 
	 * @return Date format to be used.
	 */
	private DateFormat createDateFormat() {
		// Needs this.request to be set first, because the locale comes from the user in its
		// session. A new format is created on every call.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((User)this.request.getSession().getAttribute("user")).getLocale());
	}
	
	/**
	 * Puts at most maxLines rows of the counter, in its sorted order, under the attribute name
	 * given. With maxLines 10 and 4 unique keys, the array has 4 entries.
	 */
	private void setStatisticsAttribute(String attribute, HitCounter statisticsObject) {
		
		// Determine how many rows to be processed.
		int rowCount = Math.min(maxLines, statisticsObject.uniqueCount());

		// Create an iterator instance looping over the sorted view available for the statistics object specified.
		Iterator hits = statisticsObject.sortedHits();

		// Creating an array of values being fetched with the help of the iterator.
		StatisticsInformation[] values = new StatisticsInformation[rowCount];
		int row = 0;
		// If the iterator yields fewer hits than uniqueCount, the remaining array slots stay null.
		while (hits.hasNext() && row < rowCount) {
			HitCounter.HitCount hit = (HitCounter.HitCount)hits.next();
			long counter = hit.getCount();
			values[row] = new StatisticsInformation(hit.getKey(), counter, statisticsObject.percentage(hit.getKey()));
			row++;
		}
		
		// Finally handing over the result values to be displayed.
		request.setAttribute(attribute, values);
	}
	
	/**
	 * For each statistics related view an according list of values usable for the view is created. Therfore this inner class represents
	 * the formatted values for a single row within that result.
	 */
	public class StatisticsInformation {
		
		private String description;
		private long counterInHits;
		private double counterInPercent;

		/**
		 * Private, so rows are only built by the outer action. Each row is an inner instance and
		 * keeps a reference to that action.
		 */
		private StatisticsInformation(String description, long counterInHits, double counterInPercent) {
			this.description = description;
			this.counterInHits = counterInHits;
			this.counterInPercent = counterInPercent;
		}
		
		public String getDescription() {
			return description;
		}
		
		public long getCounterInHits() {
			return counterInHits;
		}
		
		public double getCounterInPercent() {
			return counterInPercent;
		}
	}

}
