/*
 * Runs a multi-step extended visitor statistic for the user's site, driven by the "mode"
 * parameter. "run" starts a background StatisticsThread that is cached in the session, "status"
 * reports progress as a percentage for the loading page, "close" clears the session state, and
 * "start" or any unknown mode renders the results. The thread receives this action, whose public
 * setProgress and setException update the progress counter and error flag that status reads. The
 * period comes from "startTime"/"stopTime" request parameters, which are copied into the session
 * first and parsed in the user locale's medium date-time format.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.visitor.StatisticsThread;
import net.fenlenex.cms.visitor.HitCounter;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.StatisticsVisitorsBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class ExtendstatisticAction extends Action {

    /**
     * Number of steps at which status reports 100% and resets the counter.
     */
    private final int maxSteps = 8;
    private final String runMode = "run";
    private final String closeMode = "close";
    private final String statusMode = "status";
    private final String startMode = "start";
    /**
     * Completed steps, advanced by setProgress. For example, 3 of 8 gives a width of 37%.
     */
    private int progress = 0;
    private boolean exception = false;
    /**
     * Set at the start of each perform call and read by every helper, so the helpers only work
     * after perform has stored it.
     */
    private HttpServletRequest request;
    private long siteId = 0;

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        this.request = request;
        User user = (User) request.getSession().getAttribute("user");
        siteId = user.getSiteId();
        BundleCache bundleCache = new BundleCache();
        Locale locale = user.getLocale();
        // The time parameters are saved before dispatch, because parseDateParameter prefers
        // session values and would otherwise read the previous period.
        saveTimeParameters();
// Weiterleitung der angeforderten Funktion
        try {
            // A missing mode yields a generic error. An unrecognised mode falls through to
            // showStatistics after the if chain.
            String mode = getMode();
            if (mode == null) {
                String message = bundleCache.getString(locale, "errors.exception");
                return new ErrorForward(request, message);
            } else if (mode.equals(this.closeMode)) { // Statistik Abbruch
                return closeStatistic();
            } else if (mode.equals(this.runMode)) { // Statistik erstellen
                return runStatistic(user);
            } else if (mode.equals(this.statusMode)) { // Status Rückgabe
                return showStatus(user);
            } else if (mode.equals(this.startMode)) {
                return showStatistics();
            }
        } catch (Exception x) {
            Log2.logError(this.getClass(), x);
            String message = bundleCache.getString(locale, "errors.databaseexception");
            return new ErrorForward(request, message);
        }
        return showStatistics();
    }

    private Forward showStatistics() {
        // Returns the session's cached thread if one exists, otherwise creates a new one that has
        // not been started.
        StatisticsThread build = getBuild();

        // When no time is stored at all, the result stays 0. A value that cannot be parsed falls
        // back to one day ago for the start and now for the stop.
        long start = parseDateParameter("startTime", true);
        long stopTime = parseDateParameter("stopTime", false);
        this.loadVisitors(build, start, stopTime);
        this.loadHosts(build);
        this.loadRobots(build);

        request.setAttribute("typicalpaths", build.getHourlyVisitors());
        // Each of these attributes gets at most getLines() rows, taken in the counter's sorted
        // order.
        setStatisticsAttribute("firstpages", build.getReferrers());
        setStatisticsAttribute("duration", build.getKeywords());
        setStatisticsAttribute("referer", build.getSystems());
        request.setAttribute("languages", build.getCountryVisitors());
        request.setAttribute("statbyyear", build.getBrowserVisitors());
// Übertragung der Start und Stopzeit
        request.setAttribute("startTime", formatDate(start));
        request.setAttribute("stopTime", formatDate(stopTime));
// Sprungmarke bei neuladen
        String ancor = "";
        if (request.getParameter("ancor") != null) {
            ancor = request.getParameter("ancor");
        }
        request.setAttribute("ancor", ancor);
// bestimmt anzahl der anzeigezeilen
        request.setAttribute("lines", Integer.toString(this.getLines()));
        return new Forward("/jsp/extendedstatistic.jsp");
    }

    private void loadRobots(StatisticsThread build) {
        // Clones are formatted so that the beans held by the cached thread keep their raw
        // millisecond text. If parsing fails, formatting stops there and the remaining clone slots
        // stay null.
        StatisticsVisitorsBean[] robots = build.getLastVisitors();
        StatisticsVisitorsBean[] clones = new StatisticsVisitorsBean[robots.length];
        try {
            for (int i = 0; i < clones.length; i++) {
                clones[i] = robots[i].getClone();
                clones[i].setLastTimeVisits(formatDate(Long.parseLong(clones[i].getLastTimeVisits())));
            }
        } catch (Exception x) {
            Log2.logError(this.getClass(), x);
        }
        request.setAttribute("robots", clones);
    }

    private void loadHosts(StatisticsThread build) {
        HttpSession session = request.getSession();
        StatisticsVisitorsBean[] hosts = null;
        StatisticsVisitorsBean[] clones = null;
        // Without "allhosts", the top list is cloned and formatted, and the session flag "top20"
        // records which view was shown.
        if (request.getParameter("allhosts") == null) {
// Lädt die TOP 20 Hostnamen / der Besucher
// Kopiert die ungefilterte liste um diese zu Formatieren
            hosts = build.getVisitors(true);
            clones = new StatisticsVisitorsBean[hosts.length];
            try {
                for (int i = 0; i < clones.length; i++) {
                    clones[i] = hosts[i].getClone();
                    clones[i].setLastTimeVisits(formatDate(Long.parseLong(clones[i].getLastTimeVisits())));
                }
            } catch (Exception x) {
                Log2.logError(this.getClass(), x);
            }
            request.setAttribute("hosts", clones);
            session.setAttribute("top20", new Boolean(true));
        } else {
// Lädt ALLE Hostnamen/ der Besucher
            hosts = build.getVisitors(false);
            try {
                for (int i = 0; i < hosts.length; i++) {
                    hosts[i].setLastTimeVisits(formatDate(Long.parseLong(hosts[i].getLastTimeVisits())));
                }
            } catch (Exception x) {
                Log2.logError(this.getClass(), x);
            }
            session.setAttribute("top20", new Boolean(false));
            request.setAttribute("hosts", hosts);
        }
    }

    private int getLines() {
        // Defaults to 10 when the parameter is missing or not a number. Negative input is made
        // positive, so "-5" gives 5.
        int lines = 10;
        try {
            lines = Math.abs(Integer.parseInt((request.getParameter("lines"))));
        } catch (Exception x) {
        }
        return lines;
    }

    private void loadVisitors(StatisticsThread build, long start, long stopTime) {

        HttpSession session = request.getSession();

        ArrayList list = new ArrayList();
// Liste der offenen History festlegen
        String[] formatted = new String[0]; // Formatierte Daten
        String[] unformatted = new String[0]; // Unformatierte Daten
        Boolean[] open = new Boolean[0];

        // getSearchTerms returns a flat array with three entries per visitor: a label, a
        // last-visit time in ms and a duration in ms. The formatted array keeps the same stride,
        // so 6 entries mean 2 visitors.
        unformatted = build.getSearchTerms();
        formatted = new String[unformatted.length];
        try {
            for (int i = 0; i < unformatted.length; i += 3) {
                formatted[i] = unformatted[i];
                formatted[i + 1] = formatDate(Long.parseLong(unformatted[i + 1]));
                formatted[i + 2] = parseTime(Long.parseLong(unformatted[i + 2]));

            }
        } catch (Exception x) {
            Log2.logError(this.getClass(), x);
        }
// prüft ob eine TOBE "openpaths" in der session vorhanden ist und erzeugt bei bedarf eine.

        if (session.getAttribute("openpaths") == null) {
            // One open flag per visitor, all false, created only when the session has none yet.
            // Otherwise the stored flags are reused unchanged.
            open = new Boolean[formatted.length / 3];
            for (int i = 0; i < open.length; i++) {
                open[i] = new Boolean(false);
            }
        } else {
// TOBE aus Session auslesen
            open = (Boolean[]) session.getAttribute("openpaths");
        }
// leerer Platzhalter je Besucher
        for (int i = 0; i < open.length; i++) {
            list.add(new String[0]);
        }

// Prüft ob eine offene Aufforderung in der HTTP verbindung vorliegt ...
        if (request.getParameter("open") != null && request.getParameter("user") != null) {
            int i = Integer.parseInt(request.getParameter("user"));
            if (request.getParameter("open").equals("true")) {
                open[i] = new Boolean(true);

            } else {
                open[i] = new Boolean(false);
            }
        }

        // Search terms for the current period are loaded only for open visitors. If loading fails,
        // that visitor is closed again so the failure is not repeated on the next request.
        for (int i = 0; i < open.length; i++) {
            if (open[i]) { // für jeden besucher der bereits vorgemerkt ist werden suchbegriffe ermittelt
// sollte dies schief gehen werden die auswahlangaben gelöscht
                try {
                    list.set(i, build.findSearchTerms(start, stopTime, this.siteId, i));
                } catch (Exception x) {
                    open[i] = new Boolean(false);
                    Log2.logError(this.getClass(), x);
                }

            }
        }
        request.setAttribute("visitors", formatted);
        request.setAttribute("paths", list);
        session.setAttribute("openpaths", open);
    }

    private Forward showStatus(User user) {
        HttpSession session = request.getSession();
        Locale locale = new Locale(user.getLanguage(), "");
        // When the error flag is set, an error is returned with the session's "returnaction" as
        // the way back.
        if (this.exception) {
            BundleCache bundle = new BundleCache();
            String message = bundle.getString(locale, "errors.databaseexception");
            return new ErrorForward(request, message, session.getAttribute("returnaction").toString());
        }
        // Width is progress divided by maxSteps, as a whole percentage. For example, 5 steps give
        // 62%.
        request.setAttribute("str_width", (int) (progress / ((float) maxSteps) * 100) + "%");
        // After all steps, progress is reset to 0 and no_stop becomes "false". While steps remain,
        // it stays "true".
        if (this.progress == maxSteps) {
            this.progress = 0;
            request.setAttribute("no_stop", "false");
        } else {
            request.setAttribute("no_stop", "true");
        }
        return new Forward("/jsp/iframe_loadstatistic.jsp");
    }

    /**
     * Drops the period, the open flags and the cached thread, so the next run starts with a new
     * thread and defaults.
     */
    private Forward closeStatistic() {
        HttpSession session = request.getSession();
        session.removeAttribute("startTime");
        session.removeAttribute("stopTime");
        session.removeAttribute("noperiod");
        session.removeAttribute("openpaths");
        session.removeAttribute("build");
        return new Forward("/jsp/empty.jsp");
    }

    private Forward runStatistic(User user) { // Erstellt die Statistik für den gewünschten zeitraum
// Fortschritt zurücksetzen
        this.progress = 0;
        this.exception = false;
        HttpSession session = request.getSession();
//entfernt alte Sessionbindungen für neue Statistik
        session.removeAttribute("openpaths");
        session.removeAttribute("build");
        long start = parseDateParameter("startTime", true);
        long stop = parseDateParameter("stopTime", false);
        StatisticsThread statThread = getBuild();
        // NORM_PRIORITY - 2 runs the thread two levels below normal priority.
        statThread.setPriority(Thread.NORM_PRIORITY - 2);
        statThread.start();
        // Queues log event 85 with the parsed start and stop as Date objects.
        EventLog.queueLoggerEvent(85, user, new Object[]{new Date(start), new Date(stop)});
        return new Forward("/jsp/loadextendedstatistic.jsp");
    }

    private void saveTimeParameters() {
        HttpSession session = request.getSession();
        // Each value is overwritten only when its parameter is present, so the session keeps the
        // previous period across requests that omit it.
        if (request.getParameter("startTime") != null) {
            session.setAttribute("startTime", request.getParameter("startTime"));
        }
        if (request.getParameter("stopTime") != null) {
            session.setAttribute("stopTime", request.getParameter("stopTime"));
        }
    }

    private StatisticsThread getBuild() { // verhindert Mehrfach erzeugung der Statistik bei nutzung der gleichen auswertungsoption
        HttpSession session = request.getSession();
        StatisticsThread build = null;
        // A cached thread is returned as it is, even if the period has changed since. Only
        // runStatistic and closeStatistic remove it.
        if (session.getAttribute("build") != null) {
            build = (StatisticsThread) session.getAttribute("build");
        } else {
            long start = parseDateParameter("startTime", true);
            long stop = parseDateParameter("stopTime", false);
            build = new StatisticsThread(this, start, stop, siteId);
            session.setAttribute("build", build);
        }
        return build;
    }

    private String getMode() {
        String mode = request.getParameter("mode");
        return mode;
    }

    /**
     * One second is added before splitting, and hours are not capped at 24. For example, 3,725,000
     * ms gives 3726 s, which is 01:02:06.
     */
    public String parseTime(long time) { // Wandelt die rohe Zeitangabe in ein Zeitformat
        StringBuffer timeText = new StringBuffer("");
        long totalSeconds = (time / 1000) + 1;
        long hours = totalSeconds / 3600;
        long minutes = ((totalSeconds / 60) % 60);
        long seconds = totalSeconds % 60;
        timeText.append((hours < 10 ? "0" + hours : "" + hours) + ":");
        timeText.append((minutes < 10 ? "0" + minutes : "" + minutes) + ":");
        timeText.append(seconds < 10 ? "0" + seconds : "" + seconds);
        return timeText.toString();
    }

    private long parseDateParameter(String propertyName, boolean today) {
        Locale locale = ((User) request.getSession().getAttribute("user")).getLocale();
        HttpSession session = request.getSession();
        DateFormat df = DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, locale);
        long time = 0;
        try {
            // A session value takes precedence over the request parameter. If neither exists, the
            // result is 0.
            if (session.getAttribute(propertyName) != null) {
                time = df.parse((String) session.getAttribute(propertyName)).getTime();
            } else if (request.getParameter(propertyName) != null) {
                time = df.parse(request.getParameter(propertyName)).getTime();
            }
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            // The fallback is now, or now minus 86,400,000 ms (one day) for a start time. It is
            // formatted and parsed again so that it has the same precision as a parsed value.
            time = System.currentTimeMillis();
            if (today) {
                time = time - 86400000L;
            }
            String textTime = formatDate(time);
            try {
                time = df.parse(textTime).getTime();
            } catch (ParseException pe) {
                Log2.logError(this.getClass(), pe);
            }
        }
        return time;
    }

    private String formatDate(long time) {
        // Medium date and time in the session user's locale. A new formatter is created on every
        // call.
        return DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, ((User) request.getSession().getAttribute("user")).getLocale()).format(new Date(time));
    }

    private void setStatisticsAttribute(String attributeName, HitCounter counter) {
        // The row count is the smaller of the line limit and the number of distinct keys. For
        // example, 10 lines with 4 keys gives 4 rows.
        int lines = Math.min(getLines(), counter.uniqueCount());
        Iterator sortedHits = counter.sortedHits();
        StatisticsInformation[] infos = new StatisticsInformation[lines];
        for (int i = 0; sortedHits.hasNext() && i < lines; i++) {
            HitCounter.HitCount hit = (HitCounter.HitCount) sortedHits.next();
            long count = hit.getCount();
            infos[i] = new StatisticsInformation(hit.getKey(), count, counter.percentage(hit.getKey()));
        }
        request.setAttribute(attributeName, infos);
    }

    /**
     * Each call advances one step toward maxSteps.
     */
    public void setProgress() { // setzt die jeweils nächste Aktionphase
        this.progress++;
    }

    public void setException(boolean b) {
        this.exception = b;
    }

    /**
     * A read-only row for the JSP holding a key, its hit count and its percentage. The private
     * constructor means only the enclosing action creates rows.
     */
    public class StatisticsInformation {

        private String description;
        private long counterInHits;
        private double counterInPercent;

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
