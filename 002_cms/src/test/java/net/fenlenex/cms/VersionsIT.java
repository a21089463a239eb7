/*
 * Checks the version history of pages and templates through the back-office screens of one
 * installed instance. The server and a fresh database are started once for the class, with a site
 * administrator and the site localhost. Every test then works through that one browser, pat, so
 * the tests share the database and each must use page and template names of its own. The versions
 * helper reads version numbers out of the listing HTML. Each number is then sent back to the view
 * and rollback screens as a NUMBER,ID pair.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * The versions of a page and of a template: each edited twice, the versions listed with author and
 * date and sorted, an earlier version viewed and rolled back, so that the page and the template show
 * the earlier text again; the versions of a page or template that does not exist are answered.
 */
public class VersionsIT {

    /**
     * Shared by all tests: started in up, and stopped in down, which also drops the database
     * unless -Dcms.keep=true.
     */
    private static WebTestSupport cms;
    private static Browser pat;
    private static String site;

    @BeforeClass
    public static void up() throws Exception {
        // startInstalled leaves the administrator signed in, which siteAdmin needs to make the
        // user pat and the site; pat is a separate browser signed in as that site administrator.
        cms = WebTestSupport.startInstalled("versions");
        pat = cms.siteAdmin("pat", "pat-pw");
        // Reads the first row with no condition; only one site is made, and its id prefixes
        // per-site tables such as _ID_template.
        site = cms.queryString("select ID from site");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /** The backup dates that the version list links to, in the order listed. */
    private static List<String> versions(String list, String id) {
        List<String> dates = new ArrayList<String>();
        // Only links like rollversion.do?pid=7&amp;version=12345,7 match, and the id must follow
        // the = exactly; for id 7 that link yields 12345. The &amp; is the ampersand as it is
        // escaped in the HTML.
        Matcher m = Pattern.compile("rollversion\\w*\\.do\\?\\w+=" + id + "&amp;version=(\\d+),").matcher(list);
        while (m.find()) {
            dates.add(m.group(1));
        }
        // Empty when no link matches, which the size checks then report together with the page
        // body.
        return dates;
    }

    @Test
    public void pageVersions() throws Exception {
        // draftPage also makes a template named history from this HTML; its single editable region
        // is the one editText replaces.
        String pid = cms.draftPage(pat, "history", "<html><body><!-- TemplateBeginEditable name=\"main\" -->"
            + "Original text<!-- TemplateEndEditable --></body></html>");
        cms.editText(pat, pid, "en", "<p>First text</p>");
        // After the two edits the region has held three texts: Original, First and Second.
        cms.editText(pat, pid, "en", "<p>Second text</p>");

        pat.get("/jsp/pages.do");
        assertTrue(pat.get("/jsp/vcs.do?pid=" + pid).body.contains("Versions of the page: history"));
        String list = pat.get("/jsp/vcs.do?id=" + pid + "&language=en").body;
        List<String> dates = versions(list, pid);
        // Two entries, the Original and First texts but not the current Second; list is the
        // assertion message, so a failure prints the page.
        assertEquals(list, 2, dates.size());
        assertTrue(list, list.contains("<td>Site Admin</td>"));
        // The default order is newest first: the larger number comes before the smaller.
        assertTrue(Long.parseLong(dates.get(0)) > Long.parseLong(dates.get(1)));
        // Sorting on column 0 reverses this, so the older entry, dates.get(1), comes first.
        List<String> ascending = versions(pat.get("/jsp/changeversionspagesort.do?col=0&pid=" + pid).body, pid);
        assertEquals(dates.get(1), ascending.get(0));

        // The older entry holds the draft's original text and the newer one the first edit.
        assertTrue(pat.get("/jsp/viewbackuppage.do?version=" + dates.get(1) + "," + pid + "&language=en").body
            .contains("Original text"));
        assertTrue(pat.get("/jsp/viewbackuppage.do?version=" + dates.get(0) + "," + pid + "&language=en").body
            .contains("<p>First text</p>"));

        // Rolling back to the newer backup puts First text in place of the current Second text.
        pat.get("/jsp/rollversion.do?pid=" + pid + "&version=" + dates.get(0) + "," + pid + "&language=en");
        String view = pat.get("/jsp/viewpage.do?pid=" + pid).body;
        assertTrue(view, view.contains("<p>First text</p>") && !view.contains("Second text"));
    }

    @Test
    public void templateVersions() throws Exception {
        pat.post("/jsp/savetemplate.do", "create", "true", "name", "Layout", "notes", "", "status", "false");
        String tid = cms.queryString("select ID from _" + site + "_template where name = 'Layout'");
        // Two saves in the editor; the older listed version then holds Layout one while the
        // template still shows Layout two.
        pat.post("/templateeditor", "data", "<html><body><h1>Layout one</h1></body></html>", "name", tid,
            "type", "template", "language", "en");
        pat.post("/templateeditor", "data", "<html><body><h1>Layout two</h1></body></html>", "name", tid,
            "type", "template", "language", "en");

        pat.get("/jsp/templates.do");
        assertTrue(pat.get("/jsp/vcstemplates.do?tid=" + tid).body.contains("Versions of the template: Layout"));
        String list = pat.get("/jsp/vcstemplates.do?id=" + tid + "&language=en").body;
        List<String> dates = versions(list, tid);
        assertEquals(list, 2, dates.size());
        assertTrue(list, list.contains("<td>Site Admin</td>"));
        // Index 1 is the older version, by the newest-first order that pageVersions checks.
        String older = dates.get(1);
        assertTrue(pat.get("/jsp/viewbackuptemplate.do?tid=" + tid + "&version=" + older + "," + tid + "&language=en")
            .body.contains("<h1>Layout one</h1>"));
        assertTrue(pat.get("/jsp/viewtemplate.do?tid=" + tid).body.contains("<h1>Layout two</h1>"));

        pat.get("/jsp/rollversiontemplate.do?tid=" + tid + "&version=" + older + "," + tid + "&language=en");
        assertTrue(pat.get("/jsp/viewtemplate.do?tid=" + tid).body.contains("<h1>Layout one</h1>"));
    }

    @Test
    public void viewWithTemp() throws Exception {
        String pid = cms.draftPage(pat, "kept", "<html><body><!-- TemplateBeginEditable name=\"main\" -->"
            + "Kept text<!-- TemplateEndEditable --></body></html>");
        // draftPage names the template after the page, so its id is found by the page name.
        String tid = cms.queryString("select ID from _" + site + "_template where name = 'kept'");
        assertTrue(pat.get("/viewpage?pid=" + pid + "&temp=1").body.contains("Kept text"));
        // A fresh browser with no session, passing the site id itself, still gets the template
        // with its region text.
        assertTrue(cms.newBrowser().get("/viewtemplate?tid=" + tid + "&sid=" + site + "&temp=1").body.contains("Kept text"));
        assertTrue(pat.get("/jsp/viewpage.do?pid=" + pid).body.contains("Kept text"));
        assertTrue(pat.get("/jsp/viewtemplate.do?tid=" + tid).body.contains("Kept text"));
    }

    @Test
    public void unknownPageOrTemplate() throws Exception {
        pat.get("/jsp/pages.do");
        // 999999 is far beyond the ids these tests make in their fresh database; both screens
        // answer with the not-found message.
        assertTrue(pat.get("/jsp/vcs.do?pid=999999").body.contains("The requested object was not found."));
        pat.get("/jsp/templates.do");
        assertTrue(pat.get("/jsp/vcstemplates.do?tid=999999").body.contains("The requested object was not found."));
    }
}
