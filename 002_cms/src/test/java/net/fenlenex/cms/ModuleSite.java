package net.fenlenex.cms;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * The content that the module tests place their modules in, made by the site administrator of
 * "localhost" on the sections, templates and pages screens: sections, a template of given HTML
 * and published pages of it, and modules made on the modules screens.
 */
class ModuleSite {

    final WebTestSupport cms;
    final Browser admin;
    final String site;
    final String adminId;

    ModuleSite(WebTestSupport cms, String login) throws Exception {
        this.cms = cms;
        admin = cms.siteAdmin(login, login + "-pw");
        site = cms.queryString("select ID from site where url = 'localhost'");
        adminId = cms.queryString("select ID from users where login = ?", login);
    }

    /** A published section NAME (link NAME) in the site; returns its id. */
    String section(String name) throws Exception {
        admin.get("/jsp/sections.do");
        admin.get("/jsp/tree.do?id=" + site);
        admin.get("/jsp/datalist.do?id=" + site);
        admin.get("/jsp/newsection.do");
        admin.post("/jsp/changesectionattr.do", "name", name, "link1", name, "admin", adminId, "zindex", "0",
            "publicity", "1");
        return cms.queryString("select ID from _" + site + "_section where name = ?", name);
    }

    /** A template of the HTML, saved in the template editor; returns its id. */
    String template(String name, String html) throws Exception {
        admin.post("/jsp/savetemplate.do", "create", "true", "name", name, "notes", "", "status", "false");
        String tid = cms.queryString("select ID from _" + site + "_template where name = ?", name);
        admin.post("/templateeditor", "data", html, "name", tid, "type", "template", "language", "en");
        return tid;
    }

    /**
     * A published page NAME (link NAME) of the template in the section, dated DATE (e.g. "Dec 10,
     * 2026"), with the checkbox FLAG of the page form ticked ("news", "main", or "" for none).
     */
    String page(String section, String name, String tid, String date, String flag) throws Exception {
        admin.get("/jsp/pages.do");
        admin.get("/jsp/newpage.do");
        admin.upload("/jsp/changepageattr.do?pid=0", "image", "", new byte[0], "name", name, "link1", name,
            "title", name, "section", section, "datefrom", date, "datetill", "", "publicity", "true",
            flag.length() > 0 ? flag : "none", "true", "zindex", "0", "hassummary", "true", "summary", "About " + name);
        admin.post("/jsp/newpage.do", "pid", "0", "tid", tid, "ok", "Create page");
        String pid = cms.queryString("select ID from _" + site + "_page where name = ?", name);
        admin.get("/jsp/viewedit.do?pid=" + pid + "&publish=1&language=en");
        return pid;
    }

    /** Opens the configuration screen of a new module of the type, as the modules screen does. */
    String create(String type) throws Exception {
        admin.get("/jsp/modules.do");
        admin.get("/jsp/editmodule.do");
        return admin.post("/jsp/createmodule.do", "mid", "0", "type", type).body;
    }

    /** The id of the module of the type and name. */
    String module(String type, String name) throws Exception {
        return cms.queryString("select ID from _" + site + "_module where type = ? and name = ?", type, name);
    }

    /** The page at the path (e.g. "/en/news/first") of the site, as a visitor gets it. */
    String visit(String path) throws Exception {
        return cms.newBrowser().get(path).body;
    }
}
