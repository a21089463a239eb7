package net.fenlenex.cms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * A search placed on a page of the site: a visitor's words find the published pages that hold them
 * and only those, the best match first, shown through the template chosen on the search's
 * settings, and the statistics screen lists the words searched.
 */
public class SearchIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("search");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void wordsFindThePagesHoldingThem() throws Exception {
        Browser admin = cms.siteAdmin("sid", "sid-pw");
        String site = cms.queryString("select ID from site where url = 'localhost'");
        admin.get("/jsp/createmodule.do?type=search");
        String[] settings = {"name", "Find", "buttonType", "0", "findButtonName", "Search", "pagesResultCount", "10",
            "resultString", "<name_page/>", "pageNotFound", "Nothing found"};
        admin.post("/jsp/savemoduleconfiguration.do", settings);
        String mid = cms.queryString("select ID from _" + site + "_module where type = 'search'");
        // the scores of the pages come one, three, two: the last one falls between the others
        cms.publishedPage(admin, "alpha", "<html><body><p>banana</p></body></html>");
        cms.publishedPage(admin, "beta", "<html><body><p>banana banana banana</p></body></html>");
        cms.publishedPage(admin, "gamma", "<html><body><p>banana banana cherry</p></body></html>");
        cms.publishedPage(admin, "find", "<html><body><!-- module id=\"" + mid + "\" --></body></html>");
        admin.get("/jsp/editmoduleconfiguration.do?mid=" + mid);
        String tid = cms.queryString("select ID from _" + site + "_template where name = 'find'");
        assertTrue(admin.post("/jsp/searchselecttemplate.do", settings).body.contains("<option value=\"" + tid + "\">find</option>"));
        assertTrue(admin.post("/jsp/searchselecttemplate.do", "pageId", tid).body.contains("<td>find <input"));
        admin.post("/jsp/savemoduleconfiguration.do", settings);

        Browser visitor = cms.newBrowser();
        Page form = visitor.get("/en/find");
        String action = "/en/" + form.body.replaceAll("(?s).*action='(redirect.do[^']*)'.*", "$1");
        assertTrue(action, action.contains("pid=" + tid));
        Page found = visitor.post(action, "m" + mid + "_find", "+banana");
        assertTrue(found.body, found.body.contains(">alpha<") && found.body.contains(">beta<")
            && found.body.contains(">gamma<"));
        assertTrue(found.body, found.body.indexOf(">beta<") < found.body.indexOf(">gamma<")
            && found.body.indexOf(">gamma<") < found.body.indexOf(">alpha<"));
        found = visitor.post(action, "m" + mid + "_find", "cherry");
        assertTrue(found.body, found.body.contains(">gamma<") && !found.body.contains(">alpha<"));
        assertTrue(visitor.post(action, "m" + mid + "_find", "durian").body.contains("Nothing found"));
        // a quoted word is a phrase of its own, and the words after it are searched apart from it
        assertTrue(visitor.post(action, "m" + mid + "_find", "\"cherry\" durian").body.contains(">gamma<"));

        Thread.sleep(1000);
        assertTrue(admin.get("/jsp/visualizingmoduledata.do?mid=" + mid).body.contains("viewsearchstatistics.do"));
        Page words = admin.post("/jsp/viewsearchstatistics.do", "startTime", "", "stopTime", "");
        assertTrue(words.body, words.body.contains("banana") && words.body.contains("durian"));
        assertFalse(words.body, words.body.contains("apple"));
    }
}
