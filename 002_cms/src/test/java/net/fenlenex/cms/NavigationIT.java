/*
 * Builds two sections with a page each under one empty template and configures each navigation
 * module through its own sequence of dialog screens. The template is then rewritten to hold six
 * module markers, and the exact HTML and script fragments a visitor receives are checked. Section
 * ids travel as repeated did or source fields, in the order the menus should show them. The same
 * modules are then checked against a page added later, a site map given fewer columns than
 * sources, and a German version of the page. A second test deletes level 0 of a smart menu and of
 * a site map and checks that level 1's fields remain.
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
 * Navigation modules configured on their screens (menu, simple menu, smart menu, site map,
 * languages), placed in the template of the site's pages: the site shows them built from the
 * sections and pages chosen, and a page added later appears in them.
 */
public class NavigationIT {

    private static WebTestSupport cms;
    private static ModuleSite site;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("navigation");
        site = new ModuleSite(cms, "nina");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void navigation() throws Exception {
        Browser nina = site.admin;
        String news = site.section("news");
        String about = site.section("about");
        // The template starts empty, so pages can be published before any module exists; the
        // modules are added to it later.
        String tid = site.template("nav", "<html><body></body></html>");
        String first = site.page(news, "first", tid, "Dec 10, 2026", "main");
        site.page(about, "contact", tid, "Dec 1, 2026", "main");

        site.create("menu");
        // <menuname> in the script is replaced by the menu's name in the output, checked below as
        // show(E_Main).
        nina.post("/jsp/editmenusource.do", "siteid", site.site, "name", "Main", "jscode", "<script>show(<menuname>)</script>");
        assertTrue(nina.get("/jsp/editmenudatalist.do?id=" + site.site).body.contains("value=\"" + about + "\""));
        nina.post("/jsp/editmenuselect.do", "did", news, "did", about);
        nina.get("/jsp/editmenuselect.do?select2=0&up=true");
        // After the move request the commit lists about before news, the order in which the saved
        // menu's sources are posted.
        String menuForm = nina.post("/jsp/commitmenusource.do", "did", about, "did", news).body;
        assertTrue(menuForm, menuForm.contains("about<br>news<br>"));
        nina.post("/jsp/menu.do", "siteid", site.site, "source", about, "source", news, "name", "Main",
            "jscode", "<script>show(<menuname>)</script>", "save", "Save");

        // The reopened configuration keeps the first source as a hidden field.
        assertTrue(nina.get("/jsp/editmoduleconfiguration.do?mid=" + site.module("menu", "Main")).body
            .contains("<input type=\"hidden\" name=\"source\" value=\"" + about + "\">"));
        nina.get("/jsp/menu.do?cancel=Cancel");

        site.create("simplemenu");
        nina.post("/jsp/oldeditmenusource.do", "name", "Old", "level", "1");
        nina.post("/jsp/oldeditmenuselect.do", "did", news);
        nina.post("/jsp/oldcommitmenusource.do", "did", news);
        nina.post("/jsp/oldeditmenustyle.do", "name", "Old", "level", "1", "source", news);
        // Name/value pairs; index 13 is the font size, given as "big" first so that the commit
        // fails on a number.
        String[] style = {"style_name", "Blue", "mouse_off_f_color", "0000ff", "mouse_off_b_color", "ffffff",
            "mouse_on_f_color", "ff0000", "mouse_on_b_color", "eeeeee", "menu_border_color", "000000",
            "font_size", "big", "font_size_type", "px", "font_style", "normal", "font_weight", "bold",
            "font_name", "Arial", "menu_item_pad", "3", "mouse_off_t_decoration", "none", "mouse_on_t_decoration", "none"};
        assertTrue(nina.post("/jsp/oldcommitmenueditstyle.do", style).body.contains("NumberFormatException"));
        // With 12 and the unit px, the style array on the page holds "12px".
        style[13] = "12";
        nina.post("/jsp/oldcommitmenueditstyle.do", style);
        nina.post("/jsp/oldeditmenuattr.do", "name", "Old", "level", "1", "source", news);
        nina.post("/jsp/oldcommitmenuedit.do", "menu top", "10", "menu left", "10", "menu width", "120", "pos1", "",
            "pos2", "", "align", "left");
        nina.post("/jsp/oldcommitmenu.do", "name", "Old", "level", "1", "source", news);
        // opened again, the menu keeps "always visible" unticked
        nina.get("/jsp/editmoduleconfiguration.do?mid=" + site.module("simplemenu", "Old"));
        // The checkbox comes back with its value and without being ticked.
        assertTrue(nina.post("/jsp/oldeditmenuattr.do", "name", "Old", "level", "1", "source", news).body
            .contains("name=\"always visible\" value=\"1\">"));
        nina.get("/jsp/oldmenu.do?cancel=Cancel");
        // a simple menu whose level 2 is the menu Old opens each of its sections in a sub-menu of its own
        site.create("simplemenu");
        nina.post("/jsp/oldeditmenusource.do", "name", "Two", "level", "1");
        // menu_text2 names the menu Old as level 2; the page is later checked for a sub-menu array
        // E_mid<id> for each section.
        nina.post("/jsp/oldcommitmenu.do", "name", "Two", "level", "1", "source", news, "source", about,
            "menu_text1", "0", "menu_text2", site.module("simplemenu", "Old"));

        site.create("smartmenu");
        nina.post("/jsp/editsmartmenusource.do", "name", "Smart");
        nina.post("/jsp/editsmartmenuselect.do", "did", news, "did", about);
        nina.post("/jsp/commitsmartmenusource.do", "did", news, "did", about);
        // Index 5 holds the name and is overwritten for the site map below; level-0 styles use
        // <link/> and <item/> placeholders.
        String[] levels = {"source", news, "source", about, "name", "Smart", "depth", "2", "showAllLevels", "true",
            "beginBlockStyle", "<ul class=\"smart\">", "endBlockStyle", "</ul>",
            "beginLevelBlockStyle0", "", "endLevelBlockStyle0", "", "noSelectedItemStyle0", "<li><a href=\"<link/>\"><item/></a></li>",
            "selectedItemStyle0", "<li><b><item/></b></li>", "selectedItemStyle10", "<li><i><item/></i></li>"};
        // The add request answers with a form for a second level.
        assertTrue(nina.post("/jsp/smartmenu.do?mode=add", levels).body.contains("Level 2"));
        String[] two = {"beginLevelBlockStyle1", "<ul>", "endLevelBlockStyle1", "</ul>",
            "noSelectedItemStyle1", "<li><a href=\"<link/>\"><item/></a></li>", "selectedItemStyle1", "<li><b><item/></b></li>",
            "selectedItemStyle11", "<li><i><item/></i></li>", "viewIndexPage1", "true", "save", "Save"};
        // The save carries both levels, appending level 1's styles to the level-0 fields.
        nina.post("/jsp/smartmenu.do", concat(levels, two));

        site.create("sitemap");
        nina.post("/jsp/editsitemapsource.do", "name", "Map");
        nina.post("/jsp/editsitemapselect.do", "did", news, "did", about);
        nina.post("/jsp/commitsitemapsource.do", "did", news, "did", about);
        // This changes the shared array, so every later use of levels carries the name Map.
        levels[5] = "Map";
        // "1|2" puts the first source in column one and the second in column two, matching the two
        // <column/> cells.
        nina.post("/jsp/sitemap.do", concat(concat(new String[] {"columnArrayServer", "1|2",
            "columnCountEdit", "<table class=\"map\"><tr><td><column/></td><td><column/></td></tr></table>"},
            levels), two));

        site.create("languages");
        nina.get("/jsp/languagesmodule.do?mode=iframe2");
        nina.get("/jsp/languagesmodule.do?mode=add");
        nina.get("/jsp/languagesmodule.do?mode=iframe2");
        // Fills row 0 of the language list with the title English for language en.
        nina.post("/jsp/languagesmodule.do?mode=iframe2", "current", "0", "title", "English", "languagesel", "en", "image", "");
        nina.post("/jsp/languagesmodule.do", "mode", "save", "current", "-1", "name", "Langs", "width", "1",
            "beginBlockStyle", "<p class=\"langs\">", "endBlockStyle", "</p>",
            "languageStyle", "<a href=\"<language_link/>\"><language/></a>");

        StringBuilder html = new StringBuilder("<html><body>");
        for (String[] m : new String[][] {{"menu", "Main"}, {"simplemenu", "Old"}, {"simplemenu", "Two"},
            {"smartmenu", "Smart"}, {"sitemap", "Map"}, {"languages", "Langs"}}) {
            html.append("<div><!-- module id=\"").append(site.module(m[0], m[1])).append("\" --></div>");
        }
        // append changes the builder itself, so the later German template also gets the closing
        // tags.
        nina.post("/templateeditor", "data", html.append("</body></html>").toString(), "name", tid, "type", "template",
            "language", "en");

        String page = site.visit("/en/news/first");
        // The menu array links the about entry to its sub-menu array and its first page.
        assertTrue(page, page.contains("E_Main=['show_menu=E_mid" + about + "', '/en/about/contact', 'about'"));
        assertTrue(page, page.contains("E_mid" + news + "=['/en/news/first', '', 'first'"));
        assertTrue(page, page.contains("show(E_Main)"));
        assertTrue(page, page.contains("addmenu(menu=[\"E_Old\"") && page.contains("<a href=\"/en/news/first\">first</a><br>")
            && page.contains("E_Blue=[\"0000ff\",\"ffffff\",\"ff0000\",\"eeeeee\",\"000000\",\"12px\""));
        // a second visit lists the menu's links once
        String link = "<a href=\"/en/news/first\">first</a><br>";
        // Same number of pieces when split on the link, so a second visit does not add copies;
        // split drops trailing empty strings in both counts alike.
        assertEquals(page.split(link).length, site.visit("/en/news/first").split(link).length);
        // Fragment that each section's sub-menu array of the simple menu Two must contain.
        String own = "\",,,,1,,E_style,0,";
        assertTrue(page, page.contains("menu=[\"E_mid" + news + own) && page.contains("menu=[\"E_mid" + about + own));
        // The about branch as both the smart menu and the site map render it: the section link,
        // then its page.
        String about2 = "<li><a href=\"/en/about/contact\">about</a></li><ul><li><a href=\"/en/about/contact\">contact</a></li></ul></ul>";
        assertTrue(page, page.contains("<ul class=\"smart\"><li><i>news</i></li><ul><li><i>first</i></li></ul>" + about2));
        assertTrue(page, page.contains("<table class=\"map\"><tr><td><ul class=\"smart\"><li><i>news</i></li><ul><li><i>first</i></li></ul></ul></td>"
            + "<td><ul class=\"smart\">" + about2 + "</td>"));
        assertTrue(page, page.contains("<p class=\"langs\"><a href=\"/en/news/first\">English</a></p>"));

        // The later page is absent before it is made and then appears in the modules with no
        // change to their configuration.
        assertFalse(page.contains("/en/news/second"));
        site.page(news, "second", tid, "Dec 12, 2026", "");
        page = site.visit("/en/news/second");
        assertTrue(page, page.contains("'/en/news/first', '', 'first', 'About first', '',\n'/en/news/second', '', 'second'"));
        assertTrue(page, page.contains("<a href=\"/en/news/second\">second</a><br>"));
        assertTrue(page, page.contains("menu=[\"E_mid" + news + own) && page.contains("menu=[\"E_mid" + about + own));
        assertTrue(page, page.contains("<li><a href=\"/en/news/first\">first</a></li><li><i>second</i></li>"));

        // a site map whose column row names fewer columns than it has sources still shows
        nina.get("/jsp/editmoduleconfiguration.do?mid=" + site.module("sitemap", "Map"));
        // One column named for two sources: the page still shows, and the second cell is an empty
        // list.
        nina.post("/jsp/sitemap.do", concat(concat(new String[] {"columnArrayServer", "1",
            "columnCountEdit", "<table class=\"map\"><tr><td><column/></td><td><column/></td></tr></table>"}, levels), two));
        page = site.visit("/en/news/second");
        assertTrue(page, page.contains("<table class=\"map\"><tr><td><ul class=\"smart\"><li><b>news</b></li>")
            && page.contains("<td><ul class=\"smart\"></ul></td></tr></table>"));

        nina.post("/jsp/addsiterealization.do", "lang", "de");
        nina.get("/jsp/templatelanguage.do?tid=" + tid);
        nina.post("/jsp/savetemplatelanguage.do", "language", "de", "create", "true", "notes", "", "status", "false");
        nina.post("/templateeditor", "data", html.toString(), "name", tid, "type", "template", "language", "de");
        nina.get("/jsp/pagelanguage.do?pid=" + first);
        nina.get("/jsp/newpagelanguage.do");
        // Adds a German version named erste to the first page, whose template has its own German
        // markup.
        nina.post("/jsp/changepagelanguageattr.do", "newpage", "true", "language", "", "slanguage", "de",
            "name", "erste", "title", "Erste", "datefrom", "", "datetill", "", "publicity", "true");
        nina.get("/jsp/viewedit.do?pid=" + first + "&publish=1&language=de");
        page = site.visit("/de/news/first");
        // The simple menu still appears on the German page.
        assertTrue(page, page.contains("addmenu(menu=[\"E_Old\""));
    }

    @Test
    public void levelDeleted() throws Exception {
        // Both types accept the same level fields; deleting level 0 must leave the text given for
        // level 1.
        for (String type : new String[] {"smartmenu", "sitemap"}) {
            site.create(type);
            String form = site.admin.post("/jsp/" + type + ".do?mode=del&current=0", "name", "Levels", "depth", "2",
                "beginLevelBlockStyle0", "", "endLevelBlockStyle0", "", "noSelectedItemStyle0", "", "selectedItemStyle0", "",
                "selectedItemStyle10", "first", "beginLevelBlockStyle1", "", "endLevelBlockStyle1", "",
                "noSelectedItemStyle1", "", "selectedItemStyle1", "", "selectedItemStyle11", "second").body;
            assertTrue(form, form.contains(">second</textarea>") && !form.contains(">first</textarea>"));
        }
    }

    /**
     * Returns a new array of a followed by b; neither input is changed.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
