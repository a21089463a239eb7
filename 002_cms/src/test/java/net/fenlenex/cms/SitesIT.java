/*
 * Works the sites screens as the installation's administrator (cms.browser()) and as the site's
 * own administrator anna, checking the answers against the site table, the per-site tables and
 * information_schema. One long test follows a single site through its life: it is created,
 * changed, given a language, an error page, a backup that is restored, an export, and deletion. It
 * ends with a second site that must refuse the first site's backup. createSite posts the settings
 * form with sid 0, which makes a new site, and returns the answer so refusals can be checked.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The sites as the administrator manages them: a site made on the sites screens (a URL that is no
 * host name and a second site that the Personal licence refuses are answered), its settings, its
 * languages, its error page, backup and restore, export, deleting it.
 */
public class SitesIT {

    /**
     * One instance for the class, started in up and stopped in down.
     */
    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("sites");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    private static String createSite(String name, String url, String admin) throws Exception {
        // Uses the installation administrator's browser; the site's administrator is the user
        // whose login is given.
        Browser b = cms.browser();
        b.get("/jsp/sites.do");
        b.get("/jsp/createsite.do");
        // smtpport points at the test's own mail port from cms.smtpPort().
        return b.post("/jsp/commitsitesettings.do", "sid", "0", "passwordChanged", "1", "name", name, "url", url,
            "admin", cms.queryString("select ID from users where login = ?", admin), "language", "en",
            "system_language", "en", "smtphost", "127.0.0.1", "smtpport", String.valueOf(cms.smtpPort())).body;
    }

    @Test
    public void sites() throws Exception {
        Browser admin = cms.browser();
        cms.newUser(admin, "2", "anna", "anna-pw", "Anna", "Admin");
        cms.newUser(admin, "2", "bert", "bert-pw", "Bert", "Builder");
        // "bad host!" holds a space and "!", so it is refused and no site is made.
        assertTrue(createSite("First", "bad host!", "anna").contains("The URL is not a valid host name."));
        createSite("First", "localhost", "anna");
        String sid = cms.queryString("select ID from site where url = 'localhost'");
        assertTrue(admin.get("/jsp/siteslist.do").body.contains("sitesettings.do?sid=" + sid));
        // Creating the site also creates its tables, named _<id>_...; the page table is checked in
        // information_schema.
        assertEquals(1, cms.queryLong("select count(*) from information_schema.tables where table_schema = ? "
            + "and table_name = ?", cms.database(), "_" + sid + "_page"));
        // One site exists, so the licence check refuses the form for a second site.
        assertTrue(admin.get("/jsp/createsite.do").body.contains("Your licence does not allow more sites."));

        admin.get("/jsp/sitesettings.do?sid=" + sid);
        admin.post("/jsp/commitsitesettings.do", "sid", sid, "passwordChanged", "1", "name", "Renamed",
            "url", "localhost", "admin", cms.queryString("select ID from users where login = 'anna'"),
            "language", "en", "system_language", "en", "smtphost", "127.0.0.1", "smtpport", "2525", "onEmail", "1");
        assertEquals("Renamed 2525 1", String.join(" ", cms.query("select name, smtpport, on_email from site").get(0)));
        // The root section has the same ID as the site and takes the site's new name.
        assertEquals("Renamed", cms.queryString("select name from _" + sid + "_section where ID = " + sid));

        Browser anna = cms.newBrowser();
        anna.login("anna", "anna-pw");
        anna.get("/jsp/sitesettings.do");
        anna.get("/jsp/sitelanguages.do");
        assertTrue(anna.post("/jsp/addsiterealization.do", "lang", "de").body.contains("value=\"de\""));
        assertTrue(anna.post("/jsp/addsiterealization.do", "lang", "de").body
            .contains("The site already has this language."));
        // After deletion the language is gone from the form and from the site's language table.
        assertFalse(anna.post("/jsp/deletesiterealization.do", "lang", "de").body.contains("value=\"de\""));
        assertEquals(0, cms.queryLong("select count(*) from _" + sid + "_reallang"));

        String pid = cms.publishedPage(anna, "oops", "<html><body><p>Nothing here, sorry</p></body></html>");
        anna.get("/jsp/pagesforerrorpage.do");
        assertTrue(anna.get("/jsp/errorpageslist.do").body.contains("errorpageselect.do?id=" + pid));
        anna.get("/jsp/errorpageselect.do?id=" + pid);
        Page missing = cms.newBrowser().get("/en/no-such-page");
        // A path with no page answers 404 and shows the chosen error page's content.
        assertEquals(404, missing.status);
        assertTrue(missing.body, missing.body.contains("Nothing here, sorry"));

        assertTrue(admin.get("/jsp/backupsite.do?sid=" + sid).body.contains("activesiteuserlist.do?sid=" + sid));
        assertTrue(admin.get("/jsp/activesiteuserlist.do?sid=" + sid).body.contains("anna"));
        // The backup is written as site.gz; the name change that follows is undone by the rollback
        // of that file.
        admin.post("/jsp/backupsite.do", "sid", sid, "filename", "site.gz", "action", "backup");
        anna.get("/jsp/sitesettings.do");
        // anna's post leaves out admin and system_language; only the name change is checked.
        anna.post("/jsp/commitsitesettings.do", "sid", sid, "passwordChanged", "1", "name", "Changed", "url",
            "localhost", "language", "en", "smtphost", "127.0.0.1", "smtpport", "25");
        assertEquals("Changed", cms.queryString("select name from site"));
        admin.post("/jsp/backupsite.do", "sid", sid, "filename", "site.gz", "action", "rollback");
        assertEquals("Renamed", cms.queryString("select name from site"));
        assertTrue(cms.newBrowser().get("/en/oops").body.contains("Nothing here, sorry"));

        anna = cms.newBrowser();
        // A fresh sign-in after the rollback must succeed, and the history table must hold entries
        // for this site.
        assertTrue(anna.login("anna", "anna-pw").body.contains("logout.do"));
        assertTrue(cms.queryLong("select count(*) from history where siteId = ?", sid) > 0);
        cms.publishedPage(anna, "links", "<html><body><a href=\"/en/oops\">Oops</a></body></html>");
        anna.get("/jsp/sitesettings.do");
        anna.get("/jsp/sitetransfer.do");
        String exported = "";
        try (InputStream in = Files.newInputStream(cms.webRoot().resolve("backup/outfile.zip"));
             ZipInputStream zip = new ZipInputStream(in)) {
            // Each entry's name and content are joined into one string, so the checks below can
            // search the whole export.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                exported += e.getName() + ": " + new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(exported, exported.contains("/oops: ") && exported.contains("Nothing here, sorry"));
        // In the export the link /en/oops is written as the relative "oops".
        assertTrue(exported, exported.contains("<a href=\"oops\">Oops</a>"));

        admin.post("/jsp/deletesite.do", "sid", sid);
        assertEquals(0, cms.queryLong("select count(*) from site"));
        // In LIKE an unescaped _ matches any one character, so the underscores are escaped: with
        // site id 5, "\_5\_%" matches _5_page but not _57_page.
        assertEquals(0, cms.queryLong("select count(*) from information_schema.tables where table_schema = ? "
            + "and table_name like ?", cms.database(), "\\_" + sid + "\\_%"));
        cms.newUser(admin, "2", "carl", "carl-pw", "Carl", "Admin");
        createSite("Other", "localhost", "carl");
        String other = cms.queryString("select ID from site");
        // The site made for carl gets a new id, so the older site.gz belongs to the deleted site
        // and its restore is refused.
        assertTrue(admin.post("/jsp/backupsite.do", "sid", other, "filename", "site.gz", "action", "rollback").body
            .contains("This backup belongs to another site and cannot be restored here."));
    }
}
