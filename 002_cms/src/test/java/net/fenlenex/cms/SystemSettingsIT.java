/*
 * Drives the system administrator's screens over HTTP and checks both the rendered forms and the
 * stored values. One test saves the settings, shows that a pool size that is not a number leaves
 * the earlier value, and counts connections after a fresh sign-in. The other reads the system
 * state, the log for a time window built from the clock, and the help pages and the links between
 * them. Both tests share one installed instance, and the second leaves no settings behind.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * The administrator's system screens: the system settings (SMTP, cache, pool, waiting time) kept,
 * a pool size that is no number left as it was, the open connections counted; the system state;
 * the system log of a period and a period it cannot read; the help pages.
 */
public class SystemSettingsIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("systemsettings");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void systemSettings() throws Exception {
        Browser admin = cms.browser();
        // The form shows the SMTP port of the test's own mail server, which is posted back
        // unchanged below.
        assertTrue(admin.get("/jsp/systemsettings.do").body.contains("name=\"smtpport\" value=\"" + cms.smtpPort() + "\""));
        String saved = admin.post("/jsp/commitsystemsettings.do", "smtphost", "localhost", "smtpport",
            String.valueOf(cms.smtpPort()), "language", "en", "cache", "150", "waiting_time", "1200000",
            "versionlimit", "4", "poolSize", "30").body;
        assertTrue(saved, saved.contains("name=\"smtphost\" value=\"localhost\"") && saved.contains("name=\"cache\" value=\"150\"")
            && saved.contains("name=\"waiting_time\" value=\"1200000\"") && saved.contains("name=\"poolSize\" value=\"30\""));
        // The five columns are joined with spaces; the last is not among the posted fields.
        assertEquals("localhost 150 1200000 4 700", String.join(" ",
            cms.query("select smtphost, maxcache, waitingtime, backuplevel, dbversion from m1system").get(0)));
        // A pool size of thirty is no number: the page must keep 30 from the save before, while
        // the other fields, such as cache 100, are still taken.
        String kept = admin.post("/jsp/commitsystemsettings.do", "smtphost", "127.0.0.1", "smtpport",
            String.valueOf(cms.smtpPort()), "language", "en", "cache", "100", "waiting_time", "1800000",
            "versionlimit", "4", "poolSize", "thirty").body;
        assertTrue(kept, kept.contains("name=\"poolSize\" value=\"30\"") && kept.contains("name=\"cache\" value=\"100\""));

        admin.logout();
        // Signing in again starts from a fresh session, so the state shown below counts at least
        // the connection this request used.
        assertTrue(admin.login(WebTestSupport.ADMIN, WebTestSupport.ADMIN_PASSWORD).body.contains("<h1>Sites</h1>"));
        String state = admin.get("/jsp/systemsettings.do").body;
        // Both counts are read from the table rows; open must be above zero and never below free.
        Matcher open = Pattern.compile("connections open</th><td>(\\d+)</td>").matcher(state);
        Matcher free = Pattern.compile("connections free</th><td>(\\d+)</td>").matcher(state);
        assertTrue(state, open.find() && free.find() && Integer.parseInt(open.group(1)) > 0
            && Integer.parseInt(open.group(1)) >= Integer.parseInt(free.group(1)));
    }

    @Test
    public void stateLogAndHelp() throws Exception {
        Browser admin = cms.browser();
        // Two requests from new, signed-out browsers, each expected to log one exception for this
        // JSP.
        cms.newBrowser().get("/jsp/feedbackpreviewlink.do");
        cms.newBrowser().get("/jsp/feedbackpreviewlink.do");
        String state = admin.get("/jsp/sysstate.do").body;
        // Only the administrator's browser is signed in, so the count is 1; the new browsers above
        // never signed in.
        assertTrue(state, state.contains("Users signed in</th><td>1</td>") && state.contains("java.version"));
        // Dates and times are written in the English medium style, the form the log screen reads.
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("en"));
        DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM, new Locale("en"));
        // The window runs from one hour back to one minute ahead, so it covers both requests
        // above.
        Date from = new Date(System.currentTimeMillis() - 3600000L);
        Date to = new Date(System.currentTimeMillis() + 60000L);
        assertTrue(admin.get("/jsp/log.do").body.contains("log.do?empty=1"));
        String log = admin.post("/jsp/log.do", "fromdate", date.format(from), "fromtime", time.format(from),
            "todate", date.format(to), "totime", time.format(to)).body;
        // Splitting on the logged exception text gives three pieces only if it appears exactly
        // twice, once for each request.
        assertTrue(log, log.matches("(?s).*<pre>\\d\\d-\\d\\d-\\d{4} .*</pre>.*")
            && log.split("ActionServlet - An exception occurred processing \\[/jsp/feedbackpreviewlink.jsp").length == 3);
        // A from date that does not fit the format is answered with the form's hint instead of a
        // log.
        assertTrue(admin.post("/jsp/log.do", "fromdate", "yesterday", "fromtime", time.format(from),
            "todate", date.format(to), "totime", time.format(to)).body.contains("Enter the dates and times in the form shown."));

        assertTrue(admin.get("/jsp/help.do").body.contains("<h1>About the program</h1>"));
        assertTrue(admin.get("/jsp/gethelp.do?name=administration&link=statistic").body
            .contains("The statistics count the visits"));
        // The help link on the settings page names a help file, and that file links back through
        // gethelp.do to the settings topic.
        assertTrue(admin.get("/jsp/systemsettings.do").body.contains("javascript:openHelp('h2_2_1.htm', 'en'"));
        assertTrue(admin.get("/help/en/h2_2_1.htm").body.contains("gethelp.do?name=administration&amp;link=systemsettings"));
        assertTrue(admin.get("/jsp/gethelp.do?name=users&link=groups").body.contains("<h1>Groups</h1>"));
    }
}
