/*
 * Drives one running, installed CMS through its back-office URLs as the site administrator rita,
 * and checks each answer in the returned HTML or directly in the per-site tables through
 * cms.queryString and cms.queryLong. The class setup starts the instance and creates the section
 * Docs. Every test then works in that shared site and section, so resources made in one test stay
 * present for the others, and the tests use distinct file names. rid finds a resource id by its
 * name, and bytes fetches raw bytes with no session, as an anonymous visitor would.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The resources of a site as its administrator keeps them: an image and a document uploaded into a
 * folder, the list sorted, their attributes, the search, the download, the image through /rsview as
 * it is and scaled, a page that shows it and follows its new file name, a new text resource, deleting,
 * a resource that one administrator changed changed again by another; a name that the folder has, an
 * upload without a file, a file type that is not allowed and deleting a resource that a page uses are
 * answered.
 */
public class ResourcesIT {

    /**
     * Minimal PDF text used as the uploaded document; the list must show its type as
     * application/pdf, and a download must return exactly these characters.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n";

    /**
     * One instance shared by all tests of the class: started in up, stopped in down.
     */
    private static WebTestSupport cms;
    /**
     * Session of the site administrator, signed in once; tests that need a second user open a
     * browser of their own.
     */
    private static Browser rita;
    /**
     * Id of the only site; each per-site table is named from it, as in _<id>_file.
     */
    private static String site;
    private static String docs;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("resources");
        rita = cms.siteAdmin("rita", "rita-pw");
        site = cms.queryString("select ID from site");
        // The post to changesectionattr carries no section or parent id, so it relies on the
        // new-section form that these two requests open in rita's session.
        rita.get("/jsp/sections.do");
        rita.get("/jsp/newsection.do");
        // link1 "docs" becomes the section's path, which the page test below uses as /res/docs/.
        rita.post("/jsp/changesectionattr.do", "name", "Docs", "link1", "docs", "admin",
            cms.queryString("select ID from users where login = 'rita'"), "zindex", "1", "publicity", "1");
        docs = cms.queryString("select ID from _" + site + "_section where name = 'Docs'");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * The name is sent as a bound parameter, so names with quotes need no escaping.
     */
    private static String rid(String name) throws Exception {
        return cms.queryString("select ID from _" + site + "_file where name = ?", name);
    }

    /**
     * A new HttpClient carries none of the browsers' cookies, so the answer is what a visitor
     * without a session gets; the body stays raw bytes so images compare byte for byte.
     */
    private static byte[] bytes(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cms.base() + path)).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Test
    public void resources() throws Exception {
        rita.get("/jsp/resources.do");
        assertTrue(rita.get("/jsp/tree.do?id=" + docs).body.contains("'Docs'"));
        assertTrue(rita.get("/jsp/resourceslist.do?id=" + docs).body.contains("uploadresource.do?id=" + docs));
        // A 200 by 100 PNG, whose aspect ratio the scaled view below is checked against.
        byte[] photo = TemplatesIT.png(200, 100);
        rita.upload("/jsp/uploadresource.do?id=" + docs, "file", "photo.png", photo);
        rita.upload("/jsp/uploadresource.do?id=" + docs, "file", "report.pdf", PDF.getBytes(StandardCharsets.UTF_8));
        String list = rita.get("/jsp/resourceslist.do?id=" + docs).body;
        assertTrue(list, list.contains("<td>image/png</td>") && list.contains("<td>application/pdf</td>"));
        // col=0 is requested twice and only the second answer is checked: photo.png must come
        // before report.pdf.
        rita.get("/jsp/filterresources.do?col=0");
        list = rita.get("/jsp/filterresources.do?col=0").body;
        assertTrue(list, list.indexOf("photo.png") < list.indexOf("report.pdf"));

        String report = rid("report.pdf");
        rita.get("/jsp/editresourceattr.do?rid=" + report);
        // Both the display name and the file name change here; the check below looks the row up by
        // the new name.
        rita.post("/jsp/changeresourceattr.do", "rid", report, "resourcename", "Annual report", "filename",
            "annual.pdf", "resourcetype", "application/pdf");
        assertEquals("annual.pdf", cms.queryString("select filename from _" + site + "_file where name = 'Annual report'"));
        String found = rita.get("/jsp/searchresource.do?mode=resource&name=annual").body;
        // The search for the part "annual" must return the whole entry, with the resource id in
        // both of its places and the site id.
        assertTrue(found, found.contains("[" + report + ",\"Annual report\"," + report + "," + site + ",null,0]"));

        // The download answers through a redirect to /rsview, so the final URL names the same
        // resource id.
        Page download = rita.get("/jsp/downloadresource.do?id=" + report + "&type=download");
        assertTrue(download.url, download.url.contains("/rsview?id=" + report));
        assertEquals(PDF, download.body);
        // A browser that is not signed in must pass the site id as sid to get the same file.
        assertEquals(PDF, cms.newBrowser().get("/jsp/downloadresource.do?id=" + report + "&sid=" + site + "&type=download").body);
        String image = rid("photo.png");
        assertArrayEquals(photo, bytes("/rsview?id=" + image + "&sid=" + site));
        // Proportional scaling to x=50 keeps the 2:1 ratio: 200×100 becomes 50 wide and 50×100/200
        // = 25 high.
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(
            bytes("/rsview?id=" + image + "&sid=" + site + "&x=50&proportional=true")));
        assertEquals(50, thumb.getWidth());
        assertEquals(25, thumb.getHeight());

        cms.publishedPage(rita, "gallery", "<html><body><img src=\"/res/docs/photo.png\"></body></html>");
        assertTrue(cms.newBrowser().get("/en/gallery").body.contains("<img src=\"/res/docs/photo.png\">"));
        assertArrayEquals(photo, bytes("/res/docs/photo.png"));
        rita.get("/jsp/editresourceattr.do?rid=" + image);
        // Only the file name changes; the page's img path must follow it, and the new /res path
        // must serve the same bytes.
        rita.post("/jsp/changeresourceattr.do", "rid", image, "resourcename", "photo.png", "filename", "picture.png",
            "resourcetype", "image/png");
        assertTrue(cms.newBrowser().get("/en/gallery").body.contains("<img src=\"/res/docs/picture.png\">"));
        assertArrayEquals(photo, bytes("/res/docs/picture.png"));

        rita.get("/jsp/resources.do");
        rita.get("/jsp/newresource.do");
        rita.post("/jsp/editresource.do", "resourcename", "Style", "filename", "style.css", "resourcetype", "text/css");
        // rid -1 tells saveresource that the resource is new; the content posted becomes the
        // file's body.
        rita.post("/jsp/saveresource.do", "rid", "-1", "name", "Style", "filename", "style.css", "resourcetype",
            "text/css", "content", "h1 { color: red; }");
        assertEquals("h1 { color: red; }", new String(bytes("/rsview?id=" + rid("Style") + "&sid=" + site),
            StandardCharsets.UTF_8));

        // Two resources are deleted in one post by repeating the rid parameter.
        rita.post("/jsp/deleteresources.do", "rid", report, "rid", rid("Style"));
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_file where name in ('Annual report', 'Style')"));
        assertFalse(rita.get("/jsp/resourceslist.do?id=" + docs).body.contains("Annual report"));
    }

    @Test
    public void changedByAnotherUserAfterwards() throws Exception {
        rita.get("/jsp/users.do");
        cms.newUser(rita, "2", "rob", "rob-pw", "Rob", "Admin");
        rita.get("/jsp/datapermission.do?kind=section&pid=" + docs);
        // Gives rob data rights on Docs; the list that follows shows rob's entry with its own id.
        rita.get("/jsp/adddatarightuser.do?did=" + docs + "&pid="
            + cms.queryString("select ID from users where login = 'rob'"));
        // Takes the id of rob's permission entry from the link that opens its rights.
        Matcher entry = Pattern.compile("id=(\\d+)\" target=\"rights\">rob<")
            .matcher(rita.get("/jsp/datauserpermission_list.do").body);
        assertTrue(entry.find());
        rita.post("/jsp/datauserpermission_rights.do", "id", entry.group(1), "change", "1", "e4194304", "1",
            "e1048576", "1");
        // The rights set in the previous post take effect only with this commit.
        rita.post("/jsp/changedatauserpermission.do");

        rita.get("/jsp/resources.do");
        rita.upload("/jsp/uploadresource.do?id=" + docs, "file", "plan.pdf", PDF.getBytes(StandardCharsets.UTF_8));
        String plan = rid("plan.pdf");
        rita.get("/jsp/editresourceattr.do?rid=" + plan);
        // rita's rename makes her the last one to change the resource before rob edits it.
        rita.post("/jsp/changeresourceattr.do", "rid", plan, "resourcename", "Plan", "filename", "plan.pdf",
            "resourcetype", "application/pdf");

        Browser rob = cms.newBrowser();
        rob.login("rob", "rob-pw");
        rob.get("/jsp/resources.do");
        Page form = rob.get("/jsp/editresourceattr.do?rid=" + plan);
        assertTrue(form.body, form.body.contains("name=\"resourcename\""));
        rob.post("/jsp/changeresourceattr.do", "rid", plan, "resourcename", "Floor plan", "filename", "plan.pdf",
            "resourcetype", "application/pdf");
        // The name rob posted must be stored, even though another user made the last change.
        assertEquals("Floor plan", cms.queryString("select name from _" + site + "_file where ID = ?", plan));
    }

    @Test
    public void textEditedOnlyWithRights() throws Exception {
        rita.get("/jsp/resources.do");
        rita.upload("/jsp/uploadresource.do?id=" + docs, "file", "memo.txt", "secret memo".getBytes(StandardCharsets.UTF_8));
        String memo = rid("memo.txt");
        // The uploaded text appears inside the editor's textarea for the site administrator.
        assertTrue(rita.get("/jsp/editresource.do?rid=" + memo).body.contains(">secret memo</textarea>"));
        rita.get("/jsp/users.do");
        cms.newUser(rita, "2", "tom", "tom-pw", "Tom", "Hill");
        Browser tom = cms.newBrowser();
        tom.login("tom", "tom-pw");
        tom.get("/jsp/resources.do");
        String refused = tom.get("/jsp/editresource.do?rid=" + memo).body;
        // tom has no rights on Docs, so he gets the refusal and none of the memo's text.
        assertTrue(refused, refused.contains("You have no right to edit this page.") && !refused.contains("secret memo"));
    }

    @Test
    public void mistakes() throws Exception {
        rita.get("/jsp/resources.do");
        // The site id also serves as the id of the root section, as the sectionID query below
        // shows.
        rita.upload("/jsp/uploadresource.do?id=" + site, "file", "notes.txt", "notes".getBytes(StandardCharsets.UTF_8));
        // A second notes.txt is refused by its name, even with other content.
        assertTrue(rita.upload("/jsp/uploadresource.do?id=" + site, "file", "notes.txt", new byte[] {1}).body
            .contains("A resource with this name already exists."));
        // An upload with no file name leads back to the Resources screen.
        assertTrue(rita.upload("/jsp/uploadresource.do?id=" + site, "file", "", new byte[0]).body
            .contains("<h1>Resources</h1>"));
        assertTrue(rita.upload("/jsp/uploadresource.do?id=" + site, "file", "page.jsp", new byte[] {1}).body
            .contains("Files of these types cannot be uploaded"));
        // Only the first notes.txt was stored: the duplicate, the empty upload and page.jsp added
        // nothing.
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_file where sectionID = ?", site));

        cms.publishedPage(rita, "notes", "<html><body><a href=\"/res/notes.txt\">notes</a></body></html>");
        // The page links /res/notes.txt, so deleting the resource is refused and the row remains.
        assertTrue(rita.post("/jsp/deleteresources.do", "rid", rid("notes.txt")).body
            .contains("The resource was still used by pages or templates"));
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_file where name = 'notes.txt'"));
    }
}
