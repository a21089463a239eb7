package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * The pages of a site as its administrator makes them: two pages of two templates, the list and its
 * filter, the attributes with a picture, the text written in the editor and shown by the template in
 * the edit view, the preview, the view and on the site, a change of template, a second language
 * version edited and deleted, the search by a phrase and by a word of a template, and a new page
 * of a second user while the first chooses the template of his.
 */
public class PagesIT {

    /**
     * One server shared by every test in the class; tests add pages and users to it and never
     * reset it.
     */
    private static WebTestSupport cms;
    /**
     * Site administrator signed in by siteAdmin; most screens here run through this session.
     */
    private static Browser pat;
    /**
     * Second user, signed in after grant has given him view and edit rights on the root section.
     */
    private static Browser max;
    /**
     * Site ID read from the site table; it is also the root section's ID and the prefix of the
     * site's own tables.
     */
    private static String site;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("pages");
        pat = cms.siteAdmin("pat", "pat-pw");
        // The site table is read here without a filter.
        site = cms.queryString("select ID from site");
        cms.newUser(pat, "5", "max", "max-pw", "Max", "Editor");
        grant("max");
        max = cms.newBrowser();
        max.login("max", "max-pw");
    }

    /** The user gets the rights to view and edit on the site's root section (its new pages inherit them). */
    private static void grant(String login) throws Exception {
        // Opens the permission screen for the root section, which has the site's ID, so the next
        // steps act on that section.
        pat.get("/jsp/datapermission.do?kind=section&pid=" + site);
        pat.get("/jsp/adddatarightuser.do?did=" + site + "&pid=" + cms.queryString("select ID from users where login = ?", login));
        // The granted users' list links each entry as id=<number> target="rights" followed by the
        // login. The regex pulls that entry number, and the rights post needs it.
        Matcher entry = Pattern.compile("id=(\\d+)\" target=\"rights\">" + login + "<")
            .matcher(pat.get("/jsp/datauserpermission_list.do").body);
        assertTrue(entry.find());
        // Three e-prefixed fields are set to 1 and posted with change=1 for the entry found above.
        pat.post("/jsp/datauserpermission_rights.do", "id", entry.group(1), "change", "1", "e4194304", "1",
            "e2097152", "1", "e1048576", "1");
        // The rights are stored only by this commit post; the previous post only sets them on the
        // entry.
        pat.post("/jsp/changedatauserpermission.do");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * The template is saved first so that it has an ID, looked up by name, before its HTML can be
     * posted to the template editor in English.
     */
    private static String template(String name, String html) throws Exception {
        pat.post("/jsp/savetemplate.do", "create", "true", "name", name, "notes", "", "status", "false");
        String tid = cms.queryString("select ID from _" + site + "_template where name = ?", name);
        pat.post("/templateeditor", "data", html, "name", tid, "type", "template", "language", "en");
        return tid;
    }

    private static String newPage(Browser by, String name, String tid) throws Exception {
        by.get("/jsp/pages.do");
        String form = by.get("/jsp/newpage.do").body;
        assertTrue(form, form.contains("name=\"link1\""));
        // pid 0 stands for a page not yet created. The attributes go as a multipart upload with an
        // empty image, and the reply is the template choice, which must offer tid.
        String choice = by.upload("/jsp/changepageattr.do?pid=0", "image", "", new byte[0], "name", name,
            "link1", name, "title", name, "section", site, "datefrom", "", "datetill", "", "publicity", "true",
            "zindex", "0", "summary", "").body;
        assertTrue(choice, choice.contains("name=\"tid\" value=\"" + tid + "\""));
        // Posting the chosen template with pid 0 creates the page and answers with its edit panel;
        // the new ID is then read by name.
        assertTrue(by.post("/jsp/newpage.do", "pid", "0", "tid", tid, "ok", "Create page").body
            .contains("class=\"editpanel\""));
        return cms.queryString("select ID from _" + site + "_page where name = ?", name);
    }

    @Test
    public void pages() throws Exception {
        String plain = template("Plain", "<html><body><h1>Plain head</h1>"
            + "<!-- TemplateBeginEditable name=\"main\" -->Main text<!-- TemplateEndEditable --></body></html>");
        String wide = template("Wide", "<html><body><h2>Wide layout</h2>"
            + "<!-- TemplateBeginEditable name=\"body\" -->Body text<!-- TemplateEndEditable --></body></html>");
        String welcome = newPage(pat, "welcome", plain);
        String news = newPage(pat, "news", plain);

        pat.get("/jsp/pages.do");
        String list = pat.get("/jsp/plist.do").body;
        assertTrue(list, list.contains(">welcome<") && list.contains(">news<"));
        // "wel" matches only the welcome page's title, so news must vanish from the filtered list.
        String filtered = pat.post("/jsp/filterpage.do", "titlefilter", "wel", "sectionfilter", "",
            "authorfilter", "", "statusfilter", "-1", "publicfilter", "-1").body;
        assertTrue(filtered, filtered.contains(">welcome<") && !filtered.contains(">news<"));
        // The filter is cleared with -1 for status and publicity, so the lists read later in pat's
        // session are not narrowed.
        pat.post("/jsp/filterpage.do", "titlefilter", "", "sectionfilter", "", "authorfilter", "",
            "statusfilter", "-1", "publicfilter", "-1");

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4x4 RGB image written as JPEG in memory serves as the page's picture.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        assertTrue(pat.get("/jsp/editpageattr.do?pid=" + welcome).body.contains("value=\"welcome\""));
        pat.upload("/jsp/changepageattr.do?pid=" + welcome, "image", "w.jpg", jpeg.toByteArray(), "name", "welcome",
            "link1", "welcome", "title", "Welcome to the site", "section", site, "datefrom", "", "datetill", "",
            "publicity", "true", "hasimage", "true", "zindex", "1", "summary", "");
        // The page's title is kept in the _xml table under its dataID, separate from the page row.
        assertEquals("Welcome to the site", cms.queryString("select title from _" + site + "_xml where dataID = ?", welcome));
        // A positive imageID on the page row shows the uploaded picture was stored.
        assertTrue(cms.queryLong("select imageID from _" + site + "_page where ID = ?", welcome) > 0);

        // The edit view wraps the edited text in the template's heading and offers the publish
        // button.
        String edited = cms.editText(pat, welcome, "en", "<p>Hello from the editor</p>").body;
        assertTrue(edited, edited.contains("<h1>Plain head</h1>") && edited.contains("<p>Hello from the editor</p>")
            && edited.contains("name=\"publish\""));
        assertTrue(pat.get("/jsp/surfview.do?pid=" + welcome).body.contains("<p>Hello from the editor</p>"));
        String view = pat.get("/jsp/viewpage.do?pid=" + welcome).body;
        assertTrue(view, view.contains("<h1>Plain head</h1>") && view.contains("<p>Hello from the editor</p>"));
        pat.post("/jsp/viewedit.do", "pid", welcome, "language", "en", "publish", "Publish");
        // A fresh, signed-out browser sees the published text at the page's link under /en.
        assertTrue(cms.newBrowser().get("/en/welcome").body.contains("<p>Hello from the editor</p>"));

        pat.get("/jsp/seltemplate.do?pid=" + news);
        // Re-posting newpage with the existing pid and the Wide template switches the page's
        // template instead of creating a new page.
        pat.post("/jsp/newpage.do", "pid", news, "tid", wide, "ok", "Create page");
        assertTrue(pat.get("/jsp/viewpage.do?pid=" + news).body.contains("<h2>Wide layout</h2>"));

        // German is added to the site, and then a German version of the Plain template with its
        // own heading.
        pat.post("/jsp/addsiterealization.do", "lang", "de");
        pat.get("/jsp/templatelanguage.do?tid=" + plain);
        pat.post("/jsp/savetemplatelanguage.do", "language", "de", "create", "true", "notes", "", "status", "false");
        pat.post("/templateeditor", "data", "<html><body><h1>Kopf</h1><!-- TemplateBeginEditable name=\"main\" -->"
            + "Text<!-- TemplateEndEditable --></body></html>", "name", plain, "type", "template", "language", "de");
        pat.get("/jsp/pagelanguage.do?pid=" + welcome);
        assertTrue(pat.get("/jsp/newpagelanguage.do").body.contains("<option value=\"de\">"));
        // newpage=true with an empty language and slanguage=de creates a German version of the
        // page.
        pat.post("/jsp/changepagelanguageattr.do", "newpage", "true", "language", "", "slanguage", "de",
            "name", "willkommen", "title", "Willkommen", "datefrom", "", "datetill", "");
        cms.editText(pat, welcome, "de", "<p>Hallo aus dem Editor</p>");
        String german = pat.get("/jsp/viewpage.do?pid=" + welcome + "&language=de").body;
        assertTrue(german, german.contains("<h1>Kopf</h1>") && german.contains("<p>Hallo aus dem Editor</p>"));
        pat.get("/jsp/pagelanguage.do?pid=" + welcome);
        pat.get("/jsp/editpagelanguageattr.do?language=de");
        // newpage=false with language=de edits the existing German version's attributes instead of
        // creating one.
        pat.post("/jsp/changepagelanguageattr.do", "newpage", "false", "language", "de", "name", "willkommen",
            "title", "Herzlich willkommen", "datefrom", "", "datetill", "");
        assertEquals("Herzlich willkommen", cms.queryString("select title from _" + site
            + "_xml where dataID = ? and language = 'de'", welcome));
        assertTrue(pat.get("/jsp/planguagelist.do").body.contains("<td>de</td>"));
        // The language list returned after deletion must no longer show de, and the German _xml
        // row must be gone.
        assertFalse(pat.post("/jsp/deletepagelanguage.do", "languages", "de").body.contains("<td>de</td>"));
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_xml where dataID = ? and language = 'de'",
            welcome));

        pat.get("/jsp/searchpages.do");
        String byPhrase = pat.post("/jsp/searchpages.do", "toframe", "true", "searchpages", "true", "start", "true",
            "phrase", "Hello from the editor").body;
        assertTrue(byPhrase, byPhrase.contains(">welcome<") && !byPhrase.contains(">news<"));
        // Lowercase "wide" still finds the page whose template heading reads "Wide layout", so
        // only news, which now uses that template, matches.
        String byTemplate = pat.post("/jsp/searchpages.do", "toframe", "true", "searchpages", "true", "start", "true",
            "phrase", "", "all_words", "wide").body;
        assertTrue(byTemplate, byTemplate.contains(">news<") && !byTemplate.contains(">welcome<"));
    }

    @Test
    public void searchByOneOfTheWords() throws Exception {
        cms.publishedPage(pat, "fruit", "<html><body><!-- TemplateBeginEditable name=\"main\" -->"
            + "banana cherry<!-- TemplateEndEditable --></body></html>");
        // The page must contain banana (all_words) and at least one of cherry or durian
        // (one_word), so cherry makes it match.
        String cherry = pat.post("/jsp/searchpages.do", "toframe", "true", "searchpages", "true", "start", "true",
            "phrase", "", "all_words", "banana", "one_word", "cherry durian").body;
        assertTrue(cherry, cherry.contains(">fruit<"));
        // With durian as the only one_word candidate and no durian in the text, the page must not
        // match.
        String durian = pat.post("/jsp/searchpages.do", "toframe", "true", "searchpages", "true", "start", "true",
            "phrase", "", "all_words", "banana", "one_word", "durian").body;
        assertFalse(durian, durian.contains(">fruit<"));
    }

    @Test
    public void changedStatus() throws Exception {
        String changed = cms.publishedPage(pat, "changed", "<html><body><!-- TemplateBeginEditable name=\"main\" -->"
            + "Text<!-- TemplateEndEditable --></body></html>");
        // Opening a published page's edit view is enough here to move it to the "Published,
        // changed" status.
        pat.get("/jsp/viewedit.do?pid=" + changed);
        // The status filter's option value is read from the list screen rather than fixed.
        Matcher option = Pattern.compile("<option value=\"(\\d+)\">Published, changed<").matcher(pat.get("/jsp/pages.do").body);
        assertTrue(option.find());
        String filtered = pat.post("/jsp/filterpage.do", "titlefilter", "", "sectionfilter", "", "authorfilter", "",
            "statusfilter", option.group(1), "publicfilter", "-1").body;
        // The filter is cleared before the assertion so that pat, shared by all tests, is left
        // unfiltered even if the check fails.
        pat.post("/jsp/filterpage.do", "titlefilter", "", "sectionfilter", "", "authorfilter", "",
            "statusfilter", "-1", "publicfilter", "-1");
        assertTrue(filtered, filtered.contains(">changed<") && filtered.contains("<td>Published, changed</td>"));
    }

    @Test
    public void approval() throws Exception {
        String tid = template("Note", "<html><body><!-- TemplateBeginEditable name=\"main\" -->Note<!-- TemplateEndEditable -->"
            + "</body></html>");
        cms.newUser(pat, "7", "ann", "ann-pw", "Ann", "Author");
        grant("ann");
        Browser ann = cms.newBrowser();
        ann.login("ann", "ann-pw");
        String note = newPage(ann, "note", tid);
        cms.editText(ann, note, "en", "<p>Written by Ann</p>");
        // Saving as completed sends max one inbox message asking for approval, and the query
        // counts exactly one.
        ann.post("/jsp/viewedit.do", "pid", note, "language", "en", "completed", "Save as completed");
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_inbox where receiverID = ? and subject = ?",
            cms.queryString("select ID from users where login = 'max'"), "A page is waiting for your approval"));
        String panel = max.get("/jsp/viewedit.do?pid=" + note).body;
        assertTrue(panel, panel.contains("Waiting for approval") && panel.contains("name=\"publish\""));
        // max publishes the page, and a signed-out browser then sees Ann's text.
        max.post("/jsp/viewedit.do", "pid", note, "language", "en", "publish", "Publish");
        assertTrue(cms.newBrowser().get("/en/note").body.contains("<p>Written by Ann</p>"));
        String after = pat.get("/jsp/viewedit.do?pid=" + note).body;
        // After publishing, pat gets the edit link and no lock message.
        assertTrue(after, after.contains("surfedit?edit=true") && !after.contains("The page is locked"));
    }

    @Test
    public void pagesOfTwoUsers() throws Exception {
        String tid = template("Shared", "<html><body><!-- TemplateBeginEditable name=\"main\" -->Text"
            + "<!-- TemplateEndEditable --></body></html>");
        pat.get("/jsp/pages.do");
        pat.get("/jsp/newpage.do");
        // pat posts the attributes of a new page but never chooses a template, leaving his
        // creation unfinished while max makes his own.
        pat.upload("/jsp/changepageattr.do?pid=0", "image", "", new byte[0], "name", "bypat", "link1", "bypat",
            "title", "bypat", "section", site, "datefrom", "", "datetill", "", "zindex", "0", "summary", "");
        // newPage asserts each step, so max's page must go through despite pat's pending one.
        newPage(max, "bymax", tid);
    }

    @Test
    public void editorsOfAPageThatIsGone() throws Exception {
        // An ID 1000 past the highest entity ID, so no entity holds it.
        String gone = String.valueOf(cms.queryLong("select max(ID) from _" + site + "_entity") + 1000);
        String list = pat.get("/jsp/selecteditorslist.do?pid=" + gone).body;
        assertTrue(list, list.contains("The requested object was not found."));
    }

    @Test
    public void mistakes() throws Exception {
        String html = "<html><body><!-- TemplateBeginEditable name=\"main\" -->Text<!-- TemplateEndEditable --></body></html>";
        String first = cms.draftPage(pat, "first", html);
        String other = cms.draftPage(pat, "other", html);
        pat.get("/jsp/editpageattr.do?pid=" + other);
        // Renaming "other" to "first" is refused because the section already has a page named
        // first, and the count below proves no second one appeared.
        assertTrue(pat.upload("/jsp/changepageattr.do?pid=" + other, "image", "", new byte[0], "name", "first",
            "link1", "other", "title", "other", "section", site, "datefrom", "", "datetill", "", "zindex", "0",
            "summary", "").body.contains("The section already holds a page with this name or link."));
        // Bytes that are not an image are refused even under a .jpg file name.
        assertTrue(pat.upload("/jsp/uploadpagefoto.do?pid=" + other, "image", "a.jpg", "no image".getBytes(),
            "name", "other", "link1", "other", "title", "other", "section", site, "datefrom", "", "datetill", "",
            "zindex", "0", "summary", "").body.contains("The photo must be a GIF or JPEG image."));
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_page where name = 'first'"));

        pat.get("/jsp/pagelanguage.do?pid=" + first);
        pat.get("/jsp/newpagelanguage.do");
        // A new version in the page's existing language is refused.
        assertTrue(pat.post("/jsp/changepagelanguageattr.do", "newpage", "true", "language", "", "slanguage", "en",
            "name", "first", "title", "again", "datefrom", "", "datetill", "").body
            .contains("The page has a version in this language already."));

        assertTrue(pat.post("/jsp/searchpages.do", "toframe", "true", "searchpages", "true", "start", "true",
            "phrase", "Text", "from", "someday").body.contains("The dates are not valid dates in the right order."));

        String shared = cms.draftPage(pat, "shared", html);
        pat.get("/jsp/viewedit.do?pid=" + shared);
        // pat opened the page for editing, so max sees it locked, without the edit link.
        String locked = max.get("/jsp/viewedit.do?pid=" + shared).body;
        assertTrue(locked, locked.contains("The page is locked: it is open for editing.")
            && !locked.contains("surfedit?edit=true"));
        // Leaving pat's edit view with Back releases the lock, and max then gets the edit link.
        pat.post("/jsp/viewedit.do", "pid", shared, "language", "en", "back", "Back");
        assertTrue(max.get("/jsp/viewedit.do?pid=" + shared).body.contains("surfedit?edit=true"));
    }
}
