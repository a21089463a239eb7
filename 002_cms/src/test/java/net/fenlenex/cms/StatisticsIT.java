/*
 * Checks the visit statistics and the back-office action log as the site administrator sam. Visits
 * are made by separate browsers or a plain HttpClient and are recorded in the background, so each
 * test polls the database or a status page, with a bounded number of tries, before it checks the
 * screens. Dates are sent through time(), and the periods are built around the current time: one
 * hour either side includes the visits, and a window two to three days back includes none.
 * statisticsOfVisits covers the top lists and the extended statistics; actionLog covers filtering
 * and clearing the history table.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The statistics of the visits to the site's pages (the top lists and the extended statistics of
 * a period) and the action log of the back office (filtered by user, kind and date, and cleared).
 */
public class StatisticsIT {

    /**
     * One instance for the class, started in up and stopped in down; sam and site are set there as
     * well.
     */
    private static WebTestSupport cms;
    private static Browser sam;
    private static String site;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("statistics");
        sam = cms.siteAdmin("sam", "sam-pw");
        site = cms.queryString("select ID from site");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * Formats a moment as the medium English date and time, the form in which the period fields
     * are posted.
     */
    private static String time(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale("en"))
            .format(new Date(millis));
    }

    @Test
    public void statisticsOfVisits() throws Exception {
        cms.publishedPage(sam, "home", "<html><body><p>Welcome</p></body></html>");
        cms.publishedPage(sam, "about", "<html><body><p>About us</p></body></html>");
        Browser visitor = cms.newBrowser();
        assertTrue(visitor.get("/en/home").body.contains("Welcome"));
        visitor.get("/en/home");
        visitor.get("/en/about");
        // Waits until all three page requests are recorded as path rows, at most 50 × 200 ms = 10
        // s.
        for (int i = 0; i < 50 && cms.queryLong("select count(*) from _" + site + "_path") < 3; i++) {
            Thread.sleep(200);
        }
        // All three requests came from one browser, so a single statistics row is expected.
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_statistics"));

        assertTrue(sam.get("/jsp/statistics.do").body.contains("topstatistics.do"));
        String from = time(System.currentTimeMillis() - 3600000L);
        String to = time(System.currentTimeMillis() + 3600000L);
        // lines -5 must show 5 in the form; home is listed with 2 visits before about with 1.
        String top = sam.post("/jsp/topstatistics.do", "startTime", from, "stopTime", to, "lines", "-5").body;
        assertTrue(top, top.matches("(?s).*<h2>Pages</h2>.*<td>[^<]*/home</td><td>2</td>.*<td>[^<]*/about</td><td>1</td>.*"));
        assertTrue(top, top.contains("name=\"lines\" value=\"5\""));
        String yesterday = sam.post("/jsp/topstatistics.do", "startTime", time(System.currentTimeMillis() - 3 * 86400000L),
            "stopTime", time(System.currentTimeMillis() - 2 * 86400000L)).body;
        assertFalse(yesterday, yesterday.contains("/home</td>"));
        // A request with a robot's User-Agent and no browser session; the test then waits until a
        // second statistics row is recorded.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cms.base() + "/en/about"))
            .header("User-Agent", "StatBot/1.0 (+http://bot.example/)").build(), HttpResponse.BodyHandlers.discarding());
        for (int i = 0; i < 50 && cms.queryLong("select count(*) from _" + site + "_statistics") < 2; i++) {
            Thread.sleep(200);
        }

        // The period is URL-encoded because the formatted dates hold spaces and commas; the run
        // answer links to the status page.
        assertTrue(sam.get("/jsp/extendstatistic.do?mode=run&startTime=" + java.net.URLEncoder.encode(from, "UTF-8")
            + "&stopTime=" + java.net.URLEncoder.encode(to, "UTF-8")).body.contains("mode=status"));
        String status = "";
        // Polls the status until it reports 100%, at most 50 tries of 200 ms.
        for (int i = 0; i < 50 && !status.contains("100%"); i++) {
            Thread.sleep(200);
            status = sam.get("/jsp/extendstatistic.do?mode=status").body;
        }
        String extended = sam.get("/jsp/extendstatistic.do?mode=start").body;
        assertTrue(extended, extended.matches("(?s).*<h2>Entry pages</h2>.*/home</td><td>1</td>.*"));
        // The robot's User-Agent must be listed, and the visitor's language is expected as the
        // JVM's default language, counted once.
        assertTrue(extended, extended.matches("(?s).*<h2>Robots and signed-in visitors</h2>.*<td>StatBot/1\\.0 \\(\\+http://bot\\.example/\\)</td>"
            + ".*<h2>Languages</h2>.*<td>" + Locale.getDefault().getLanguage() + "</td><td>1</td>.*"));
        // Opening user 0 must show that visitor's path in order: home, home, about.
        assertTrue(extended, sam.get("/jsp/extendstatistic.do?mode=start&open=true&user=0").body
            .matches("(?s).*Hide</a>\\s*<br>[^<]*/home<br>[^<]*/home<br>[^<]*/about</td>.*"));
    }

    @Test
    public void actionLog() throws Exception {
        sam.get("/jsp/visitorsgroups.do");
        sam.get("/jsp/editvisitorsgroups.do");
        sam.post("/jsp/commitvisitorsgroup.do", "gid", "0", "name", "Readers", "notes", "");
        sam.get("/jsp/users.do");
        // carl is created and then deleted, so the log holds both a user event and the group
        // event.
        cms.newUser(sam, "7", "carl", "carl-pw", "Carl", "Dunn");
        sam.get("/jsp/users.do");
        sam.post("/jsp/deleteuser.do", "uid", cms.queryString("select ID from users where login = 'carl'"));
        String samId = cms.queryString("select ID from users where login = 'sam'");
        // Waits, at most 50 × 100 ms, until two of the awaited events are in history.
        for (int i = 0; i < 50 && cms.queryLong("select count(*) from history where eventId in (32, 59)") < 2; i++) {
            Thread.sleep(100);
        }
        // The page lists event 32 as "Group created", the kind used by the filters below.
        assertTrue(sam.get("/jsp/actionlog.do").body.contains("<option value=\"32\">Group created</option>"));
        String all = sam.get("/jsp/actionloglist.do").body;
        assertTrue(all, all.contains("Group Readers created") && all.contains("(sam) signed in")
            && all.contains("User Carl Dunn (carl) deleted"));
        // Filtering by sam, event 32 and the hour around now keeps the group creation and drops
        // the sign-in.
        String groups = sam.post("/jsp/filterhistory.do", "status", "1", "user", samId, "event", "32",
            "from", time(System.currentTimeMillis() - 3600000L), "to", time(System.currentTimeMillis() + 3600000L)).body;
        assertTrue(groups, groups.contains("Group Readers created") && !groups.contains("signed in"));
        assertTrue(sam.post("/jsp/filterhistory.do", "status", "1", "user", samId, "event", "32",
            "from", time(System.currentTimeMillis() - 3 * 86400000L), "to", time(System.currentTimeMillis() - 2 * 86400000L))
            .body.contains("No actions."));
        // An empty filter post comes before the clear; the clear's answer must then show no
        // actions, and the site's history rows must be gone.
        sam.post("/jsp/filterhistory.do");
        assertTrue(sam.post("/jsp/actionlogclear.do").body.contains("No actions."));
        assertEquals(0, cms.queryLong("select count(*) from history where siteId = " + site));
    }
}
