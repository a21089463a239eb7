/*
 * Integration test that starts one installed server for the class and builds a site through the
 * ModuleSite helper: a news section, an about section, a template and three pages. It then
 * configures a news line, a smart news line and a calendar on their admin screens, with their
 * sources chosen in a select step and then a commit step. The modules' IDs go into the template as
 * module comments. The about/contact page, and the same page with a chosen calendar day, show what
 * each module renders.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * News line, smart news line and calendar configured on their screens from a section of news
 * pages (a page chosen as a source is dropped: they take sections), placed in the template of
 * the site's pages: the news are the section's news pages, newest first, as many as configured,
 * and the calendar enables the days of the pages and lists a day's pages with links to them.
 */
public class NewsIT {

    private static WebTestSupport cms;
    private static ModuleSite site;

    @BeforeClass
    public static void up() throws Exception {
        // Started once for the whole class; down stops it, so each test method here shares one
        // server and database.
        cms = WebTestSupport.startInstalled("news");
        site = new ModuleSite(cms, "ned");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void newsAndCalendar() throws Exception {
        Browser ned = site.admin;
        String news = site.section("news");
        String about = site.section("about");
        String tid = site.template("news", "<html><body></body></html>");
        // Both news pages share the template, and the second is two days newer, so ordering and
        // the one-item limit can be checked.
        site.page(news, "first", tid, "Dec 10, 2026", "news");
        site.page(news, "second", tid, "Dec 12, 2026", "news");
        // The contact page has the same date as the second news page but sits in the about
        // section, so it shows whether a module reads pages outside its source section.
        String contact = site.page(about, "contact", tid, "Dec 12, 2026", "news");

        site.create("news");
        ned.post("/jsp/editnewssource.do", "siteid", site.site, "name", "Line", "jscode", "<script>show(<linename>)</script>");
        // Both a section and a page are offered as sources; the commit form must list only the
        // section.
        ned.post("/jsp/editnewsselect.do", "did", news, "did", contact);
        String form = ned.post("/jsp/commitnewssource.do", "did", news, "did", contact).body;
        // The form lists each committed source's name before an input, so "news<br>" followed by
        // an input proves the section was kept and the missing "contact<br>" proves the page was
        // dropped.
        assertTrue(form, form.contains("news<br>\n<input") && !form.contains("contact<br>"));
        ned.post("/jsp/news.do", "siteid", site.site, "source", news, "name", "Line",
            "jscode", "<script>show(<linename>)</script>", "save", "Save");

        // The saved module's configuration screen carries the source as a hidden field, which
        // proves the section was stored with the module.
        assertTrue(ned.get("/jsp/editmoduleconfiguration.do?mid=" + site.module("news", "Line")).body
            .contains("<input type=\"hidden\" name=\"source\" value=\"" + news + "\">"));

        site.create("smartnewsline");
        ned.post("/jsp/editsmartnewssource.do", "name", "Latest");
        ned.post("/jsp/editsmartnewsselect.do", "did", news);
        ned.post("/jsp/commitsmartnewssource.do", "did", news);
        // A newsCount of 1 keeps only the newest page, so the block below must hold "second" (Dec
        // 12) and not "first".
        ned.post("/jsp/smartnewsline.do", "source", news, "name", "Latest", "newsCount", "1",
            "beginBlockStyle", "<ul class=\"latest\">", "endBlockStyle", "</ul>",
            "newsBlockStyle", "<li><a href=\"<news_link/>\"><title/></a> <date/></li>", "save", "Save");

        // The creation screen's body is returned, and its language list must already offer the
        // English calendar script.
        assertTrue(site.create("calendar").contains("<option value=\"calendar-en.js\""));
        ned.post("/jsp/calendarsectionselect.do", "name", "Days");
        ned.post("/jsp/editcalendarselect.do", "did", news);
        ned.post("/jsp/commitcalendarsource.do", "did", news);
        ned.post("/jsp/savemoduleconfiguration.do", "source1", news, "name", "Days", "language", "calendar-en.js",
            "theme", "calendar-default.css", "range", "2020-2030", "mondayFirst", "true", "containerStyle", "",
            "beginBlockStyle", "<calendar/><ul class=\"day\">", "endBlockStyle", "</ul>",
            "newsBlockStyle", "<li><a href=\"<news_link/>\"><title/></a></li>");

        String line = site.module("news", "Line");
        String latest = site.module("smartnewsline", "Latest");
        String days = site.module("calendar", "Days");
        // Each module is placed by a comment naming its ID, one per div, so every page of this
        // template renders all three modules.
        ned.post("/templateeditor", "data", "<html><body><div><!-- module id=\"" + line + "\" --></div><div><!-- module id=\""
            + latest + "\" --></div><div><!-- module id=\"" + days + "\" --></div></body></html>", "name", tid,
            "type", "template", "language", "en");

        String page = site.visit("/en/about/contact");
        // The line named "Line" becomes the script array E_Line, each entry starting with the page
        // link, title and summary.
        assertTrue(page, page.contains("E_Line=['/en/news/second','second','About second','',"));
        assertTrue(page, page.indexOf("'/en/news/second'") < page.indexOf("'/en/news/first'"));
        // The <linename> placeholder in the saved script becomes E_Line, and the contact page's
        // own link never appears in the array.
        assertTrue(page, page.contains("show(E_Line)") && !page.contains("'/en/about/contact'"));
        assertTrue(page, page.contains("<ul class=\"latest\"><li><a href=\"/en/news/second\">second</a> Dec 12, 2026</li></ul>"));
        assertTrue(page, page.contains("src=\"/jsp/js/jsCalendar/calendar.js\"") && page.contains("<ul class=\"day\"></ul>"));
        // December is month 11 because the generated check uses the script Date's zero-based
        // months. Only the two news days (10 and 12) are enabled, and contact's Dec 12 adds no
        // extra clause.
        assertTrue(page, page.contains("((date.getDate() == 10) && (date.getMonth() == 11) && (date.getFullYear() == 2026))"
            + " || ((date.getDate() == 12) && (date.getMonth() == 11) && (date.getFullYear() == 2026))"));
        // Day parameters carry the "m" prefix plus the calendar's module ID; month=11 again means
        // December, and day 12 lists only the news page of that day.
        page = site.visit("/en/about/contact?m" + days + "_year=2026&m" + days + "_month=11&m" + days + "_day=12");
        assertTrue(page, page.contains("<ul class=\"day\"><li><a href=\"/en/news/second\">second</a></li></ul>"));
        // A new, signed-out browser fetches the setup script, so it is served without a login.
        assertTrue(cms.newBrowser().get("/jsp/js/jsCalendar/calendar-setup.js").body.contains("Calendar.setup"));

        // the calendar's theme, edited on its screen, reaches the browser as the stylesheet it was saved as
        assertTrue(ned.get("/jsp/calendarthemeedit.do?mode=edit&theme=calendar-default.css").body.contains("<textarea"));
        ned.post("/jsp/calendarthemeedit.do", "mode", "save", "theme", "calendar-default.css", "cssText", ".day { color: red; }");
        assertEquals(".day { color: red; }", cms.newBrowser().get("/jsp/js/jsCalendar/theme/calendar-default.css").body);
    }
}
