/*
 * Works the section screens as the site administrator anna on one running instance, and checks
 * both the HTML answers and the per-site tables. The single test builds a small tree (News holding
 * Archive, and Products renamed Catalogue), adds and removes a German name, moves a page, and
 * copies News with its page into Catalogue. It then deletes in the order the server accepts: the
 * copied page, the inner section, then the emptied copy. newSection and copy open the screens a
 * user would see before each post, and both rely on anna and site, which the test sets first.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * The site tree and its sections as the site administrator works with them: sections one inside
 * another in the tree, their lists, attributes and names in a second language, a page moved and a
 * section copied with its pages, deleting from the lists; an existing name, a name that the section
 * already has, moving to where the item is, moving a section and deleting a section that holds
 * sections are answered.
 */
public class SectionsIT {

    /**
     * One instance for the class, started in up and stopped in down.
     */
    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("sections");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * Set at the start of sections(), not in up; newSection and copy need both fields set first.
     */
    private static Browser anna;
    private static String site;

    /** A new section in the section id, made on the sections page; returns the new section's id. */
    private static String newSection(String parent, String name) throws Exception {
        anna.get("/jsp/sections.do");
        // The changesectionattr post names no parent, so the parent is chosen by opening its tree
        // and list first.
        anna.get("/jsp/tree.do?id=" + parent);
        anna.get("/jsp/datalist.do?id=" + parent);
        anna.get("/jsp/newsection.do");
        anna.post("/jsp/changesectionattr.do", "name", name, "link1", name.toLowerCase(), "admin",
            cms.queryString("select ID from users where login = 'anna'"), "zindex", "1", "publicity", "1");
        return cms.queryString("select ID from _" + site + "_section where name = ? and sectionID = ?", name, parent);
    }

    /**
     * move "1" moves the item and "0" copies it; returns the answer page so callers can check its
     * messages.
     */
    private static String copy(String id, String to, String move) throws Exception {
        anna.get("/jsp/copymove.do?pid=" + id);
        return anna.post("/jsp/copydata.do", "pid", id, "destid", to, "move", move).body;
    }

    @Test
    public void sections() throws Exception {
        anna = cms.siteAdmin("anna", "anna-pw");
        site = cms.queryString("select ID from site");
        String news = newSection(site, "News");
        String products = newSection(site, "Products");
        anna.get("/jsp/newsection.do");
        // A second "News" in the same parent is refused even though its link, news2, differs.
        assertTrue(anna.post("/jsp/changesectionattr.do", "name", "News", "link1", "news2", "admin", "1",
            "zindex", "1").body.contains("A section with this name or link already exists here."));
        String archive = newSection(news, "Archive");
        anna.get("/jsp/sitetree.do");
        // The tree answer for Archive holds its parent News with Archive nested inside it, each
        // with its /en/ path built from the links.
        assertTrue(anna.get("/jsp/tree.do?id=" + archive).body.contains(
            "[" + news + ",'News',1,0,'/en/news/',1,[" + archive + ",'Archive',1,0,'/en/news/archive/',0]]"));
        assertTrue(anna.get("/jsp/datalist.do?id=" + news).body.contains("This section holds no pages."));
        anna.get("/jsp/sections.do");
        assertTrue(anna.get("/jsp/datalist.do?id=" + site).body.contains("editsectionattr.do?sid=" + products));

        anna.get("/jsp/editsectionattr.do?sid=" + products);
        // zindex 5 must be stored as z_index, next to the new name and link.
        anna.post("/jsp/changesectionattr.do", "name", "Catalogue", "link1", "catalogue", "admin",
            cms.queryString("select ID from users where login = 'anna'"), "zindex", "5", "publicity", "1");
        assertEquals("Catalogue catalogue 5", String.join(" ", cms.query("select name, link, z_index from _" + site
            + "_section where ID = " + products).get(0)));

        anna.get("/jsp/sitelanguages.do");
        // German must first be a site language before the section form offers it as an option.
        anna.post("/jsp/addsiterealization.do", "lang", "de");
        anna.get("/jsp/editsectionattr.do?sid=" + products);
        assertTrue(anna.get("/jsp/sectionlanguagerealization.do").body.contains("<option value=\"de\">"));
        assertTrue(anna.post("/jsp/addsectionrealization.do", "lang", "de", "realization", "Katalog").body
            .contains("Katalog"));
        // A second German name for the same section is refused.
        assertTrue(anna.post("/jsp/addsectionrealization.do", "lang", "de", "realization", "Liste").body
            .contains("The section already has a name in this language."));
        anna.post("/jsp/deletesectionrealization.do", "realizations", "de");
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_section_reallang"));

        String page = cms.publishedPage(anna, "story", "<html><body><p>A story</p></body></html>");
        anna.get("/jsp/sitetree.do");
        // The page is moved into News; its sectionID must then be News.
        copy(page, news, "1");
        assertEquals(news, cms.queryString("select sectionID from _" + site + "_page where ID = " + page));
        // Moving it again to where it already is gets this message.
        assertTrue(copy(page, news, "1").contains("A resource with this name already exists."));
        anna.get("/jsp/sections.do");
        // Sections can only be copied: move "1" is refused, and move "0" copies News with Archive
        // and the page.
        assertTrue(copy(news, products, "1").contains("Sections cannot be moved, only copied."));
        assertTrue(copy(news, products, "0").contains("Copied into"));
        String copied = cms.queryString("select ID from _" + site + "_section where sectionID = " + products);
        String copiedPage = cms.queryString("select ID from _" + site + "_page where sectionID = " + copied);
        // The copy is reachable under the new parent's path, catalogue/news/story.
        assertTrue(cms.newBrowser().get("/en/catalogue/news/story").body.contains("A story"));

        anna.get("/jsp/sitetree.do");
        anna.get("/jsp/datalist.do?id=" + copied);
        anna.post("/jsp/deletedata.do", "pid", copiedPage);
        anna.get("/jsp/sections.do");
        anna.get("/jsp/datalist.do?id=" + products);
        // The copy still holds its own copy of Archive, so deleting it is refused.
        assertTrue(anna.post("/jsp/deletedata.do", "pid", copied).body.contains("The request could not be carried out."));
        anna.get("/jsp/datalist.do?id=" + copied);
        // The only section inside the copy is Archive's copy; once it is gone, the copy can be
        // deleted.
        anna.post("/jsp/deletedata.do", "pid", cms.queryString("select ID from _" + site + "_section where sectionID = " + copied));
        anna.get("/jsp/datalist.do?id=" + products);
        anna.post("/jsp/deletedata.do", "pid", copied);
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_section where sectionID = " + products));
        // The copied page was deleted, so only the original story page remains; News still holds
        // Archive.
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_page"));
        assertEquals(1, cms.queryLong("select count(*) from _" + site + "_section where sectionID = " + news));
        assertTrue(cms.newBrowser().get("/en/news/story").body.contains("A story"));
    }
}
