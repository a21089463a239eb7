/*
 * Exercises module administration through the administrator session of a ModuleSite on one shared
 * instance. It lists the shipped module types and creates and configures modules, then places them
 * in a template and checks the rendered pages. It also checks that deleting a module a template
 * references is refused, installs and uninstalls a module package compiled and zipped on the fly,
 * and fills the delegate module's table of pages. The three tests share one site, and JUnit does
 * not fix their order, so each uses its own module, template and page names and looks modules up
 * by type and name.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * Modules on a site: the shipped types listed with their descriptions; modules created,
 * configured and placed in a template, shown on the site, and deleted unless a template uses
 * them; a module package installed and uninstalled; the delegate module's table of pages.
 */
public class ModulesIT {

    private static WebTestSupport cms;
    private static ModuleSite site;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("modules");
        // ModuleSite signs in the site administrator and keeps the site id and that user's id for
        // the section and page forms.
        site = new ModuleSite(cms, "mia");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void modulesOnASite() throws Exception {
        Browser mia = site.admin;
        String types = mia.get("/jsp/modules.do").body;
        // Each shipped type name must appear as a table cell of the modules list.
        for (String type : new String[] {"Menu", "Simple menu", "Smart menu", "Site map", "Breadcrumbs",
            "Languages", "Headers", "News line", "Smart news line", "Calendar", "Delegate", "Feedback form"}) {
            assertTrue(type, types.contains("<td>" + type + "</td>"));
        }
        assertTrue(mia.get("/jsp/showmoduledescription.do?name=breadcrumbs").body.contains("The trail from"));

        assertTrue(site.create("headers").contains("name=\"descript\""));
        mia.post("/jsp/savemoduleconfiguration.do", "name", "Caption", "descript", "1");
        site.create("breadcrumbs");
        // The trail puts " / " between items, calls the main page "Start" and links each item
        // through the pattern, where <url/> and <data/> are filled per item; the visit below
        // checks exactly this output.
        mia.post("/jsp/savemoduleconfiguration.do", "name", "Trail", "nameSize", "20", "dividingSymbol", " / ",
            "mainPageName", "Start", "personal___Reference___Style", "<a href=\"<url/>\"><data/></a>");
        String caption = site.module("headers", "Caption");
        String trail = site.module("breadcrumbs", "Trail");
        assertTrue(mia.get("/jsp/modulelist.do").body.contains("editmoduleconfiguration.do?mid=" + trail));
        assertTrue(mia.get("/jsp/editmoduleconfiguration.do?mid=" + caption).body.contains("value=\"Caption\""));
        // This save follows the opening of Caption's configuration and renames that same module to
        // Author, which the page content and the final count rely on.
        mia.post("/jsp/savemoduleconfiguration.do", "name", "Author", "descript", "2");
        assertTrue(mia.get("/jsp/moduleslanguages.do?mid=" + caption).body.contains("Languages of the module: Author"));
        assertTrue(mia.get("/jsp/visualizingmoduledata.do?mid=" + caption).body.contains("This module has no data"));

        // Both modules are placed in the template by their ids, each in its own paragraph.
        String tid = site.template("main", "<html><body><p><!-- module id=\"" + trail + "\" --></p>"
            + "<p><!-- module id=\"" + caption + "\" --></p></body></html>");
        // The root page flagged main is what the trail links as Start, e.g. <a
        // href="/en/index">Start</a>.
        site.page(site.site, "index", tid, "Dec 1, 2026", "main");
        String news = site.section("news");
        site.page(news, "today", tid, "Dec 2, 2026", "");
        String page = site.visit("/en/news/today");
        // On the page in the news section the trail is Start, the divider, then the page name
        // unlinked.
        assertTrue(page, page.contains("<p><a href=\"/en/index\">Start</a> / today</p>"));
        assertTrue(page, page.contains("<!-- Author -->Site Admin"));

        // A module referenced by a template is not deleted; the screen says so, and the count of
        // modules named Author stays one.
        assertTrue(mia.get("/jsp/delmodule.do?mid=" + caption).body.contains("is used in a template"));
        site.create("headers");
        mia.post("/jsp/savemoduleconfiguration.do", "name", "Spare", "descript", "3");
        mia.get("/jsp/delmodule.do?mid=" + site.module("headers", "Spare"));
        // An unused module is deleted outright.
        assertEquals(0, cms.queryLong("select count(*) from _" + site.site + "_module where name = 'Spare'"));
        assertEquals(1, cms.queryLong("select count(*) from _" + site.site + "_module where name = 'Author'"));
    }

    @Test
    public void installAndUninstall() throws Exception {
        Browser mia = site.admin;
        mia.get("/jsp/modules.do");
        // A file that is no zip archive is rejected with a message.
        assertTrue(mia.upload("/jsp/moduleinstall.do?iframe=install", "file", "notes.txt",
            "not a package".getBytes(StandardCharsets.UTF_8)).body.contains("The file is not a module package."));

        String installed = mia.upload("/jsp/moduleinstall.do?iframe=install", "file", "hello.zip", helloPackage()).body;
        assertTrue(installed, installed.contains("The module is installed."));
        mia.get("/jsp/moduleinstall.do?iframe=finish");
        String list = mia.get("/jsp/moduleinstall.do?iframe=modules").body;
        int at = list.indexOf("\">Greeting");
        // Finds the module's uninstall index: from the "Greeting" label it searches back to the
        // nearest "activ=", skips those six characters and reads up to the next quote, so
        // activ=3">Greeting gives "3".
        String index = list.substring(list.lastIndexOf("activ=", at) + 6, list.indexOf('"', list.lastIndexOf("activ=", at)));
        assertTrue(mia.get("/jsp/editmodule.do").body.contains("value=\"hello\""));
        // A second install of the same package is refused because its files exist, and no temp.xml
        // is left in the plugins folder.
        String again = mia.upload("/jsp/moduleinstall.do?iframe=install", "file", "hello.zip", helloPackage()).body;
        assertTrue(again, again.contains("The module package holds files that are installed already."));
        assertFalse(Files.exists(cms.webRoot().resolve("WEB-INF/plugins/temp.xml")));
        // Uninstalling removes the list entry, the plugin descriptor, the view and the class
        // folder.
        mia.get("/jsp/moduleinstall.do?iframe=uninstall&module=" + index);
        assertFalse(mia.get("/jsp/moduleinstall.do?iframe=modules").body.contains("Greeting"));
        assertFalse(Files.exists(cms.webRoot().resolve("WEB-INF/plugins/hello.xml")));
        assertFalse(Files.exists(cms.webRoot().resolve("jsp/hello.jsp")));
        assertFalse(Files.exists(cms.webRoot().resolve("WEB-INF/classes/net/fenlenex/cms/modules/hello")));
    }

    @Test
    public void delegate() throws Exception {
        Browser mia = site.admin;
        site.create("headers");
        mia.post("/jsp/savemoduleconfiguration.do", "name", "Title", "descript", "1");
        String title = site.module("headers", "Title");
        String dialog = site.create("delegate");
        // The delegate dialog offers the headers module as "name (type)".
        assertTrue(dialog.contains("<option value=\"" + title + "\">Title (Headers)</option>"));
        // The template first holds a marker with id 0, which is no module; it is rewritten with
        // the delegate's id once that is saved.
        String tid = site.template("delegating", "<html><body><div><!-- module id=\"0\" --></div></body></html>");
        String one = site.page(site.site, "one", tid, "Dec 3, 2026", "");
        String two = site.page(site.site, "two", tid, "Dec 3, 2026", "");
        mia.post("/jsp/delegateAddToTable.do", "page_path", one, "module_id", title);
        mia.post("/jsp/delegateAddToTable.do", "page_path", two, "module_id", title);
        mia.post("/jsp/delegateAddToTable.do", "page_path", "", "module_id", title);
        mia.get("/jsp/delegateDelFromTable.do?page_path=" + two);
        String table = mia.get("/jsp/delegateDelFromTable.do").body;
        // Deleting page two's row leaves only page one's row in the table.
        assertTrue(table.contains("page_path=" + one) && !table.contains("page_path=" + two));
        mia.post("/jsp/savemoduleconfiguration.do", "name", "Pages");
        String delegate = site.module("delegate", "Pages");
        mia.post("/templateeditor", "data", "<html><body><div><!-- module id=\"" + delegate + "\" --></div></body></html>",
            "name", tid, "type", "template", "language", "en");
        // Page one, which has a row, shows the headers output; page two, whose row was deleted,
        // shows an empty div.
        assertTrue(site.visit("/en/one").contains("<div><!-- Caption -->one</div>"));
        assertTrue(site.visit("/en/two").contains("<div></div>"));
    }

    /** A module package as ModuleSupport.installModule reads it: the class and bundle of a module, and a view. */
    private static byte[] helloPackage() throws Exception {
        Path dir = Files.createTempDirectory("hello");
        Path src = dir.resolve("Hello.java");
        // Source of a minimal module that subclasses AbstractModule and returns "Hello" from
        // execute.
        Files.writeString(src, "package net.fenlenex.cms.modules.hello;\n"
            + "public class Hello extends net.fenlenex.cms.modules.AbstractModule {\n"
            + "  public void notify(int m, long s, long t, String d) {}\n"
            + "  public int[] getListenerMessage() { return new int[0]; }\n"
            + "  public void init() {}\n  public void destroy() {}\n"
            + "  protected java.util.ResourceBundle getResourceBundle(String l) {\n"
            + "    return java.util.ResourceBundle.getBundle(\"net.fenlenex.cms.modules.hello.module\", new java.util.Locale(l)); }\n"
            + "  public void setConfiguration(java.util.Map m) { setParamsMap(m); }\n"
            + "  public String execute(java.util.Map p, long id, String l) { return \"Hello\"; }\n}\n");
        // Compiles against the web application's classes; 0 means success. getSystemJavaCompiler
        // returns null when the runtime has no compiler.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "-cp",
            cms.webRoot().resolve("WEB-INF/classes").toString(), src.toString()));
        // Zip paths mirror the web root: class and module.properties under
        // WEB-INF/classes/.../hello/, the view under jsp/, with the directory entries first.
        String base = "WEB-INF/classes/net/fenlenex/cms/modules/";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(base));
            out.putNextEntry(new ZipEntry(base + "hello/"));
            out.putNextEntry(new ZipEntry(base + "hello/Hello.class"));
            out.write(Files.readAllBytes(dir.resolve("net/fenlenex/cms/modules/hello/Hello.class")));
            out.putNextEntry(new ZipEntry(base + "hello/module.properties"));
            // The type hello and the description Greeting are what the module list and the edit
            // screen are checked for.
            out.write(("type=hello\nversion=1.0\ntype_description=Greeting\ndescription=Says hello.\n"
                + "configurationURL=/jsp/modules.do\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("jsp/hello.jsp"));
            out.write("Hello".getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }
}
