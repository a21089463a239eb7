/*
 * Drives one end-to-end scenario against a single CMS instance shared by the class. An
 * administrator session builds a section of uploaded files, configures five modules through their
 * screens, and publishes a page that embeds all of them. An anonymous visitor session then loads
 * that page and checks what each module renders, how the banner counters move, the print view and
 * the mail sent. Section, template, page and module ids are read back from the database by name or
 * type right after the screens create them. Those ids are spliced into later form posts, the page
 * HTML and the visitor's requests, so each step depends on the state the previous ones left.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * Send to a friend, print version, posting, banner rotation and gallery configured on their screens
 * and placed on one page: the link of the page is mailed, the print version shows the page's text
 * for printing, the posting shows its themes and links, the banners come in turn and are counted,
 * and the gallery shows the images of the folder chosen (with a warning for a file that is none).
 */
public class InteractiveIT {

    /**
     * Set once in up and used by every step until down stops it, so everything built here lives in
     * this one instance.
     */
    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("interactive");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * Encodes a blank 8 by 6 RGB image as JPEG in memory, so the two image uploads are real
     * images, unlike the text upload that provokes the gallery's warning.
     */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void modulesOnAPage() throws Exception {
        Browser admin = cms.siteAdmin("ida", "ida-pw");
        // The site id is needed because the per-site tables are named with it, as in
        // _<id>_section.
        String site = cms.queryString("select ID from site where url = 'localhost'");
        // The sections list and the new-section form are visited before the attributes are posted,
        // in the order a browser would take.
        admin.get("/jsp/sections.do");
        admin.get("/jsp/newsection.do");
        admin.post("/jsp/changesectionattr.do", "name", "Photos", "link1", "photos", "admin",
            cms.queryString("select ID from users where login = 'ida'"), "zindex", "1", "publicity", "1");
        // The section is found by its name; it is the folder the files go into and the gallery
        // later shows.
        String photos = cms.queryString("select ID from _" + site + "_section where name = 'Photos'");
        admin.get("/jsp/resources.do");
        admin.upload("/jsp/uploadresource.do?id=" + photos, "file", "red.jpg", jpeg());
        admin.upload("/jsp/uploadresource.do?id=" + photos, "file", "blue.jpg", jpeg());
        // A file that is no image, which the gallery must report and keep off the page.
        admin.upload("/jsp/uploadresource.do?id=" + photos, "file", "notes.txt", "a note".getBytes());

        admin.get("/jsp/createmodule.do?type=sendtofriend");
        // The subject configured here is what the received mail is checked for at the end.
        admin.post("/jsp/savemoduleconfiguration.do", "name", "Tell", "select", "link", "title", "Tell a friend",
            "input", "", "button", "Send", "email", "site@example.org", "subject", "Have a look",
            "link", "A page for you", "width", "0");
        admin.get("/jsp/createmodule.do?type=rotation");
        // The status check confirms the save answered normally before the module's id is looked up
        // by type.
        assertTrue(admin.post("/jsp/savemoduleconfiguration.do", "name", "Ads", "descr", "").status == 200);
        // mid looks up by type alone, so this relies on the site holding one rotation module.
        String ads = mid(site, "rotation");
        admin.get("/jsp/editmoduleconfiguration.do?mid=" + ads);
        // Two available banners give the rotation something to alternate between; the admin list
        // shows the banner markup HTML-escaped rather than rendered.
        admin.post("/jsp/rotationbanneradd.do", "banner_name", "A", "banner_descr", "", "banner_content",
            "<b>Banner one</b>", "banner_available", "on");
        Page banners = admin.post("/jsp/rotationbanneradd.do", "banner_name", "B", "banner_descr", "",
            "banner_content", "<b>Banner two</b>", "banner_available", "on");
        assertTrue(banners.body, banners.body.contains("&lt;b&gt;Banner two&lt;/b&gt;"));
        admin.get("/jsp/createmodule.do?type=posting");
        // The posting module is built step by step on one preview screen, one mode per request:
        // start in links mode, list, add the theme, list its links, add the section as a link,
        // confirm.
        admin.post("/jsp/modulepostingpreview.do", "mid", "0", "name", "Links", "mode", "links");
        admin.get("/jsp/modulepostingpreview.do?mode=list");
        admin.post("/jsp/modulepostingpreview.do", "mode", "add", "them", "Albums");
        admin.get("/jsp/modulepostingpreview.do?mode=listlinks&theme=Albums");
        admin.post("/jsp/modulepostingpreview.do", "mode", "addlink", "link", photos);
        admin.post("/jsp/modulepostingpreview.do", "mode", "ok");
        Page posting = admin.post("/jsp/modulepostingpreview.do", "mid", "0", "name", "Links", "mode", "preview");
        assertTrue(posting.body, posting.body.contains("<th>Albums</th>") && posting.body.contains(">Photos</a>"));
        admin.post("/jsp/savemoduleconfiguration.do", "name", "Links");
        admin.get("/jsp/createmodule.do?type=gallery");
        // Name/value pairs: 60 by 60 thumbnails, 3 across and 2 down, 5 pixels apart.
        String[] gallery = {"name", "Pictures", "thumbnailX", "60", "thumbnailY", "60", "thumbPerLength", "3",
            "thumbPerHeight", "2", "horSpace", "5", "vertSpace", "5", "navposition", "1", "actOnClick", "true",
            "viewAlt", "true"};
        // The folder choice must offer the new section as an option value.
        assertTrue(admin.post("/jsp/selgalleryfolder.do", gallery).body.contains("<option value=\"" + photos + "\">"));
        Page chosen = admin.post("/jsp/selgalleryfolder.do", "sid", photos);
        assertTrue(chosen.body, chosen.body.contains("Photos") && chosen.body.contains("not images"));
        // The save repeats the gallery settings and appends one more pair, section = photos id: 20
        // entries become 22.
        String[] saved = new String[gallery.length + 2];
        System.arraycopy(gallery, 0, saved, 0, gallery.length);
        saved[gallery.length] = "section";
        saved[gallery.length + 1] = photos;
        admin.post("/jsp/savemoduleconfiguration.do", saved);
        admin.get("/jsp/createmodule.do?type=printversion");
        admin.post("/jsp/savemoduleconfiguration.do", "name", "Print", "regionname", "Main");
        String print = mid(site, "printversion");
        // The page named printing holds only the print module's marker; its template is then
        // chosen as the one the print version uses.
        cms.publishedPage(admin, "printing", "<html><body><!-- module id=\"" + print + "\" --></body></html>");
        admin.get("/jsp/editmoduleconfiguration.do?mid=" + print);
        String printing = cms.queryString("select ID from _" + site + "_template where name = 'printing'");
        admin.post("/jsp/moduleprintversion.do", "mode", "select", "tid", printing);
        // The print module is saved again, now with the template id chosen on its screen.
        admin.post("/jsp/savemoduleconfiguration.do", "name", "Print", "regionname", "Main", "templateid", printing);

        String html = "<html><body><h1>Our holiday</h1>";
        // One div per module type, each holding that module's marker, after a heading that lies
        // outside the editable region.
        for (String type : new String[] {"sendtofriend", "printversion", "posting", "rotation", "gallery"}) {
            html += "<div id=\"" + type + "\"><!-- module id=\"" + mid(site, type) + "\" --></div>";
        }
        // The text sits in the editable region Main, the region the print module was configured
        // with; the print view is expected to show it without the heading.
        cms.publishedPage(admin, "holiday", html
            + "<!-- TemplateBeginEditable name=\"Main\" --><p>We went to the sea.</p><!-- TemplateEndEditable --></body></html>");
        String shown = "select sum(show_count) from _" + site + "_rotation_content";
        // The total of all banners' show counts before any visit; each page view should add one.
        long before = cms.queryLong(shown);
        Browser visitor = cms.newBrowser();
        Page first = visitor.get("/en/holiday");
        Page second = visitor.get("/en/holiday");
        // Pulls the banner name, e.g. "Banner one", out of the body; if nothing matches,
        // replaceAll returns the whole body unchanged.
        String banner = first.body.replaceAll("(?s).*<b>(Banner \\w+)</b>.*", "$1");
        assertNotEquals(banner, second.body.replaceAll("(?s).*<b>(Banner \\w+)</b>.*", "$1"));
        // Two views of the page raise the summed count by exactly two.
        assertEquals(before + 2, cms.queryLong(shown));
        // The gallery shows both images by their alt text and leaves the text file out; the
        // posting shows its link to the section.
        assertTrue(first.body, first.body.contains(">Photos</a>") && first.body.contains("alt='red.jpg'")
            && first.body.contains("alt='blue.jpg'") && !first.body.contains("notes.txt"));
        // The leading greedy .* makes this take the last resource src before an onClick, cut at
        // the quote or at a query string, e.g. src='/resource/a/red.jpg?x' gives
        // /resource/a/red.jpg.
        String image = first.body.replaceAll("(?s).*src='(/resource/[^'?]*)[^']*' onClick.*", "$1");
        assertEquals(200, visitor.get(image).status);

        // The print link is the argument of the last window.open call on the page; it is relative,
        // so /en/ is put in front.
        String printLink = first.body.replaceAll("(?s).*window.open\\(\"([^\"]*)\".*", "$1");
        Page printed = visitor.get("/en/" + printLink);
        assertTrue(printed.body, printed.body.contains("We went to the sea.") && !printed.body.contains("Our holiday"));

        String tell = mid(site, "sendtofriend");
        // The form fields carry the module id in their names, m<id>_email and m<id>_link; the link
        // field is left empty.
        visitor.post("/en/redirect.do?sid=" + site + "&site_language=en&pid="
            + cms.queryString("select ID from _" + site + "_page where name = 'holiday'"), "m" + tell + "_email",
            "friend@example.org", "m" + tell + "_link", "");
        // Waits up to 5000 ms for exactly one message.
        assertTrue(cms.mail().waitForIncomingEmail(5000, 1));
        MimeMessage mail = cms.mail().getReceivedMessages()[0];
        assertEquals("friend@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Have a look", mail.getSubject());
        // The mail body must hold the page's absolute address.
        assertTrue(String.valueOf(mail.getContent()).contains("http://localhost/en/holiday"));
        // The rotation module's configuration screen, reopened at the end, must not offer the save
        // control.
        assertFalse(admin.get("/jsp/editmoduleconfiguration.do?mid=" + ads).body.contains("Save the module"));
    }

    private static String mid(String site, String type) throws Exception {
        // The type is a bound parameter, but the site id is concatenated, since it is part of a
        // table name.
        return cms.queryString("select ID from _" + site + "_module where type = ?", type);
    }
}
