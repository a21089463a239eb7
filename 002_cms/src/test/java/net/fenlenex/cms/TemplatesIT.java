/*
 * Drives a site administrator's template screens over HTTP and checks pages, the database and
 * published output. Templates are made from the form and filled through the plain editor form,
 * imported from a zip with an image, renamed, given a second language, shown, published through,
 * edited so that a page changes, and deleted. Refused inputs are checked in their own test. The
 * tests share one instance, one signed-in administrator and the site ID set up once. Each test
 * uses its own names, so none depends on another's data.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The templates of a site as its administrator makes them: one from the form, edited in the plain form
 * that the template editor links, one from a zip imported into a folder with its images (which become
 * resources there), parameters, a second language version, the view, a page of a template that shows
 * the template's change, deleting, a page of a template with an editable region in its head; an empty
 * or taken name, a template that pages use, a file that is no zip and a language version that exists
 * are answered.
 */
public class TemplatesIT {

    private static WebTestSupport cms;
    /**
     * Signed-in browser of the site administrator, shared by all tests.
     */
    private static Browser tina;
    /**
     * The query reads the ID from the site table with no filter, so there is one site.
     */
    private static String site;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("templates");
        tina = cms.siteAdmin("tina", "tina-pw");
        site = cms.queryString("select ID from site");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * Encodes a blank RGB image of the given size as PNG; the bytes are later compared with what
     * the server returns.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Looks up a template's ID by name in the site's template table, with the name as a bound
     * parameter.
     */
    private static String tid(String name) throws Exception {
        return cms.queryString("select ID from _" + site + "_template where name = ?", name);
    }

    /**
     * From the editor page that the servlet sends, the link to the plain form followed (the template's
     * HTML loaded in LANGUAGE) and the form saved with HTML; returns the form as it was loaded.
     */
    private static String edit(Page editor, String tid, String language, String html) throws Exception {
        // The link as it appears in the HTML, with &amp; between its parameters.
        String link = "../applet/index.jsp?file_id=" + tid + "&amp;language=" + language;
        assertTrue(editor.body, editor.body.contains("<a href=\"" + link + "\">"));
        // The entity is turned back into & and the relative link is resolved against the editor
        // page's own URL before it is fetched.
        String form = tina.get(URI.create(editor.url).resolve(link.replace("&amp;", "&")).toString()).body;
        // The form must post to /templateeditor and carry the template ID and language as fields;
        // the same fields are then posted directly with the new HTML.
        assertTrue(form, form.contains("<form action=\"/templateeditor\" method=\"post\"")
            && form.contains("name=\"name\" value=\"" + tid + "\"")
            && form.contains("name=\"language\" value=\"" + language + "\""));
        tina.post("/templateeditor", "name", tid, "language", language, "data", html, "type", "template");
        // The form is returned as loaded before the save, so a caller can still see the old HTML
        // in it.
        return form;
    }

    @Test
    public void templates() throws Exception {
        tina.get("/jsp/templates.do");
        // A new template's parameter form is opened with tid 0 before the save that creates it.
        assertTrue(tina.get("/jsp/tparam.do?tid=0&newtemplate=true").body.contains("name=\"status\""));
        Page editor = tina.post("/jsp/savetemplate.do", "tid", "0", "create", "true", "name", "Plain", "notes",
            "first", "status", "false");
        String plain = tid("Plain");
        // Creating the template answers with the editor page, which carries the new ID as file_id.
        assertTrue(editor.body, editor.body.contains("name=file_id value=" + plain)
            && editor.body.contains("/jsp/clientchecking"));
        assertTrue(edit(editor, plain, "en", "<html><body><h1>Plain layout</h1></body></html>")
            .contains("<a href=\"/jsp/templates.do\">"));

        byte[] logo = png(40, 20);
        // The zip holds a .dwt template that refers to images/logo.png and the image under that
        // same path.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("layout.dwt"));
            out.write("<html><body><img src=\"images/logo.png\"><h1>Zipped</h1></body></html>"
                .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("images/logo.png"));
            out.write(logo);
        }
        tina.get("/jsp/sections.do");
        tina.get("/jsp/newsection.do");
        // A section with the link name design is made first; the upload puts the zip's images into
        // it.
        tina.post("/jsp/changesectionattr.do", "name", "Design", "link1", "design", "admin",
            cms.queryString("select ID from users where login = 'tina'"), "zindex", "1", "publicity", "1");
        String design = cms.queryString("select ID from _" + site + "_section where name = 'Design'");
        tina.get("/jsp/templates.do");
        tina.upload("/jsp/uploadtemplate.do", "file", "layout.zip", zip.toByteArray(), "zip", "true",
            "sectionID", design);
        String list = tina.get("/jsp/templateslist.do").body;
        assertTrue(list, list.contains(">Plain<") && list.contains(">layout.dwt<"));
        // The image became a file of the new section rather than of the template.
        assertEquals(design, cms.queryString("select sectionID from _" + site + "_file where name = 'logo.png'"));
        String zipped = tina.get("/jsp/viewtemplate.do?tid=" + tid("layout.dwt")).body;
        // The view rewrites the relative image path to the section's resource path
        // /res/design/logo.png.
        assertTrue(zipped, zipped.contains("<h1>Zipped</h1>")
            && zipped.contains("<img src=\"/res/design/logo.png\">"));
        // A new HttpClient sends no session cookie, so the image is fetched as an anonymous
        // visitor; its bytes must equal the PNG put in the zip.
        HttpResponse<byte[]> image = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(cms.base() + "/res/design/logo.png")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(logo, image.body());

        tina.get("/jsp/tparam.do?tid=" + plain + "&edit=true");
        // Renames the template and changes its notes; its ID stays the same, so plain still refers
        // to it.
        tina.post("/jsp/savetemplate.do", "tid", plain, "name", "Plain layout", "notes", "renamed", "status", "false");
        assertTrue(tina.get("/jsp/templateslist.do").body.contains(">renamed<"));

        // German is added to the site before the template gets a German version.
        tina.post("/jsp/addsiterealization.do", "lang", "de");
        tina.get("/jsp/templatelanguage.do?tid=" + plain);
        tina.get("/jsp/tlanguageparam.do?newtemplate=true&language=de");
        tina.post("/jsp/savetemplatelanguage.do", "language", "de", "create", "true", "notes", "", "status", "false");
        edit(tina.get("/jsp/edittemplate.do?tid=" + plain + "&language=de"), plain, "de",
            "<html><body><h1>Deutsch</h1></body></html>");
        assertTrue(tina.get("/jsp/templateslanguagelist.do").body.contains("<td>de</td>"));
        // The German view shows the German HTML, while the default view still shows the English
        // one.
        assertTrue(tina.get("/jsp/viewtemplate.do?tid=" + plain + "&language=de").body.contains("<h1>Deutsch</h1>"));
        assertTrue(tina.get("/jsp/viewtemplate.do?tid=" + plain).body.contains("<h1>Plain layout</h1>"));

        // The test relies on a template named after the page, found below by tid("home").
        cms.publishedPage(tina, "home", "<html><body><p>Old look</p></body></html>");
        Browser visitor = cms.newBrowser();
        assertTrue(visitor.get("/en/home").body.contains("Old look"));
        // The editor form, loaded before the save, holds the old HTML escaped; after the save the
        // published page shows the new HTML.
        String form = edit(tina.get("/jsp/edittemplate.do?tid=" + tid("home")), tid("home"), "en",
            "<html><body><p>New look</p></body></html>");
        assertTrue(form, form.contains("&lt;p&gt;Old look&lt;/p&gt;"));
        assertTrue(visitor.get("/en/home").body.contains("New look"));

        tina.get("/jsp/templates.do");
        // The zipped template is used by no page, so it can be deleted; the count confirms the row
        // is gone.
        tina.post("/jsp/deletetemplate.do", "tid", tid("layout.dwt"));
        assertFalse(tina.get("/jsp/templateslist.do").body.contains("layout.dwt"));
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_template where name = 'layout.dwt'"));
    }

    @Test
    public void groupRights() throws Exception {
        // The group's ID is returned by the support object and used as pid when the group is given
        // rights.
        String layouts = cms.newGroup(tina, "Layouts");
        tina.get("/jsp/templates.do");
        tina.post("/jsp/savetemplate.do", "tid", "0", "create", "true", "name", "Shared", "notes", "", "status", "false");
        String shared = tid("Shared");
        tina.get("/jsp/datapermission.do?pid=" + shared);
        tina.get("/jsp/datagrouppermission.do");
        // The group rights screens are opened in order before the group is added to the template's
        // data rights.
        tina.get("/jsp/adddatarightgroup.do?fromrights=1&did=" + shared);
        tina.get("/jsp/adddatarightgroup.do?did=" + shared + "&pid=" + layouts);
        // Adding the group stores a row for the template and the group with rights 0.
        assertEquals("0", cms.queryString("select rights from _" + site + "_group_data_right where dataID = ? "
            + "and groupID = ?", shared, layouts));
    }

    @Test
    public void editableRegionInHead() throws Exception {
        // The editable region sits in the head; its meta element must reach the published page
        // with the body.
        cms.publishedPage(tina, "trip", "<html><head><!-- TemplateBeginEditable name=\"head\" -->"
            + "<meta name=\"keywords\" content=\"sea, sun\"><!-- TemplateEndEditable --></head>"
            + "<body><h1>Holiday</h1></body></html>");
        String page = cms.newBrowser().get("/en/trip").body;
        assertTrue(page, page.contains("<meta name=\"keywords\" content=\"sea, sun\">")
            && page.contains("<h1>Holiday</h1>"));
    }

    @Test
    public void mistakes() throws Exception {
        tina.get("/jsp/templates.do");
        // An empty name is refused with its own message.
        assertTrue(tina.post("/jsp/savetemplate.do", "tid", "0", "create", "true", "name", "", "notes", "",
            "status", "true").body.contains("Enter a name for the template."));
        // The first save of Taken succeeds; the second with the same name is refused.
        tina.post("/jsp/savetemplate.do", "tid", "0", "create", "true", "name", "Taken", "notes", "", "status", "false");
        assertTrue(tina.post("/jsp/savetemplate.do", "tid", "0", "create", "true", "name", "Taken", "notes", "",
            "status", "true").body.contains("A template of this name already exists."));

        // Publishing the page leaves a template named inuse that the page uses, so deleting it is
        // refused and its row stays.
        cms.publishedPage(tina, "inuse", "<html><body><p>in use</p></body></html>");
        tina.get("/jsp/templates.do");
        assertTrue(tina.post("/jsp/deletetemplate.do", "tid", tid("inuse")).body
            .contains("The template is used by pages and cannot be deleted."));
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_template where name = 'inuse'"));

        // Bytes that are no zip are refused when read as an archive; the site ID is only posted as
        // sectionID here.
        assertTrue(tina.upload("/jsp/uploadtemplate.do", "file", "notes.zip", "no zip".getBytes(StandardCharsets.UTF_8),
            "zip", "true", "sectionID", site).body.contains("The archive could not be read."));

        // The first French save makes the version; the same save again is refused.
        tina.post("/jsp/addsiterealization.do", "lang", "fr");
        tina.get("/jsp/templatelanguage.do?tid=" + tid("Taken"));
        tina.post("/jsp/savetemplatelanguage.do", "language", "fr", "notes", "", "status", "false");
        assertTrue(tina.post("/jsp/savetemplatelanguage.do", "language", "fr", "notes", "", "status", "false").body
            .contains("The template already has a version in this language."));
    }
}
