/*
 * Checks the subscription module end to end through HTTP requests: a site administrator sets the
 * module up with two themes, a page carries it, two visitors each subscribe to one theme, and the
 * administrator lists, downloads and mails the subscribers. The steps run in one test because each
 * depends on the previous one. The module ID read from the database ties them together, since it
 * prefixes every field of the public form. Mail is read back from the mail server that the support
 * object exposes.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * A subscription with two themes placed on a page: a malformed address is answered with its
 * message, visitors subscribe to a theme each, the subscriber list shows and downloads them, and
 * a page sent to one theme reaches only its subscriber.
 */
public class SubscribeIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("subscribe");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void subscribersGetThePageOfTheirTheme() throws Exception {
        Browser admin = cms.siteAdmin("sue", "sue-pw");
        // The site ID names the per-site tables queried below (_<site>_module,
        // _<site>_subscribe_theme_<mid>) and is sent as sid with the visitor form.
        String site = cms.queryString("select ID from site where url = 'localhost'");
        admin.get("/jsp/createmodule.do?type=subscribe2");
        String c = "/jsp/subscribe2config.do";
        // The messBadEmail text set here is what the malformed address gets back further down; the
        // reply must lead on to the theme list (mode=ifr_list).
        assertTrue(admin.post(c, "name", "Letters", "returnAdd", "news@example.org", "messBadEmail",
            "Check your address", "mode", "themes").body.contains("mode=ifr_list"));
        admin.get(c + "?mode=addtheme");
        // Each new theme is posted with themeId 0; the third post repeats the name Sport and must
        // be refused.
        admin.post(c, "mode", "savetheme", "themeId", "0", "themeInd", "0", "themeName", "Sport", "status", "true");
        admin.post(c, "mode", "savetheme", "themeId", "0", "themeInd", "0", "themeName", "Music", "status", "true");
        assertTrue(admin.post(c, "mode", "savetheme", "themeId", "0", "themeInd", "0", "themeName", "Sport",
            "status", "true").body.contains("A theme of this name already exists."));
        assertTrue(admin.get(c + "?mode=ifr_list").body.contains("Music"));
        admin.post("/jsp/savemoduleconfiguration.do");
        // Read after the configuration is saved; the ID is both the m<mid>_ prefix of the public
        // form's fields and the id in the page's module comment.
        String mid = cms.queryString("select ID from _" + site + "_module where type = 'subscribe2'");
        String pid = cms.publishedPage(admin, "letters", "<html><body><h1>News of the week</h1><!-- module id=\""
            + mid + "\" --></body></html>");

        String form = "/en/redirect.do?pid=" + pid + "&language=en&sid=" + site;
        Browser ann = cms.newBrowser();
        // The first post sends only the address field; a malformed one is answered at once with
        // the configured message.
        assertTrue(ann.post(form, "m" + mid + "_email", "ann at example").body.contains("Check your address"));
        subscribe(ann, form, mid, "ann@example.org", "Sport");
        subscribe(cms.newBrowser(), form, mid, "bob@example.org", "Music");

        Page list = admin.get("/jsp/visualizingmoduledata.do?mid=" + mid);
        assertTrue(list.body, list.body.contains("subscribe2data.do?mode=ifr_email"));
        list = admin.get("/jsp/subscribe2data.do?mode=ifr_email");
        assertTrue(list.body, list.body.contains("ann@example.org") && list.body.contains("bob@example.org"));
        // The list arrives as a zip; only its first entry is read, and it must hold both
        // addresses.
        byte[] zip = admin.download("/jsp/subscribe2data.do", "mode", "saveList");
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
        entries.getNextEntry();
        String emails = new String(entries.readAllBytes());
        assertTrue(emails, emails.contains("ann@example.org") && emails.contains("bob@example.org"));

        // Only the visitor who chose Sport subscribed to it, so sending to that theme's ID must
        // report one message, addressed to that visitor and titled with the theme's name.
        Page sent = admin.post("/jsp/subscribe2data.do", "mode", "sendPage", "addressMode", "emailsOfTheme",
            "pageId", pid, "language", "sitelanguage", "themeId",
            cms.queryString("select id from _" + site + "_subscribe_theme_" + mid + " where theme = 'Sport'"));
        assertTrue(sent.body, sent.body.contains("Messages sent: 1"));
        assertTrue(cms.mail().waitForIncomingEmail(5000, 1));
        MimeMessage mail = cms.mail().getReceivedMessages()[0];
        assertEquals("ann@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Sport", mail.getSubject());
        assertTrue(String.valueOf(mail.getContent()).contains("News of the week"));
    }

    /**
     * Subscribes in two posts: the address alone returns the theme checkboxes, then the address is
     * posted again as the hidden field together with the checkbox of THEME.
     */
    private static void subscribe(Browser visitor, String form, String mid, String email, String theme)
        throws Exception {
        Page themes = visitor.post(form, "m" + mid + "_email", email);
        // With (?s) and .* on both ends a match replaces the whole body by field=value, such as
        // m12_themeid3=7 for module 12 and theme 7. THEME goes into the pattern unquoted, so plain
        // words are used.
        String box = themes.body.replaceAll("(?s).*name=\"(m" + mid + "_themeid\\d+)\" type=\"checkbox\" value=\"(\\d+)\" ></td><td>"
            + theme + "<.*", "$1=$2");
        // If the pattern misses, the body stays whole and far longer than 40 characters, so this
        // catches a form without the theme.
        assertTrue(themes.body, box.length() < 40);
        // Splitting the short result on = gives the checkbox name and the value to post.
        Page done = visitor.post(form, "m" + mid + "_emailhidden", email, box.split("=")[0], box.split("=")[1]);
        assertTrue(done.body, done.body.contains("Subscription is succeeded"));
    }
}
