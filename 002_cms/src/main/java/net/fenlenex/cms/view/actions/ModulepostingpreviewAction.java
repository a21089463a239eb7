/*
 * Serves the editing screens of a posting module kept in the session attribute "module", where the
 * request parameter mode picks one branch of perform. Depending on mode, perform renders a
 * preview, edits the theme-and-link table or prepares the tree picker, and most branches return a
 * Forward to a JSP. The table lives in the session as "thems", an array of rows {theme, resource
 * id, file name}; a row with an empty id and name only declares a theme. "filterthems" holds one
 * sanitized entry per theme for the theme list page. Edits change "thems" only until mode ok
 * copies the table into the module with setThemsAndLinks, while mode cancel drops it instead.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.posting.PostingMain;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ModulepostingpreviewAction extends Action {

    /**
     * Engine used for the module lookup in preview mode and the section lookup in addlink mode.
     */
    private Engine logicService = Engine.getInstance();

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        long sid = user.getSiteId();
        PostingMain newPostingModuleObj = new PostingMain();
        String mode = request.getParameter("mode");
        String[][] thems = (String[][])session.getAttribute("thems");
        String[][] filterthems = (String[][])session.getAttribute("filterthems");

        // Stays empty when the site lookup throws; the error is only logged and execute still runs
        // with the empty language.
        String language = "";
        try {
            language = Engine.getInstance().getSite(sid).getLanguage();
        } catch (Exception e) {Log2.logError(getClass(), e);}

        Map parameters = request.getParameterMap();
        String html = "";
        String[][] tmpMain = new String[0][0];
        // A submit with parameters and no mode reconfigures the session's module from the form,
        // renders it and refreshes "thems" from the module; control then passes every mode test
        // and reaches the preview forward at the end.
        if(!parameters.isEmpty())
        {
            if(mode == null)
            {
                newPostingModuleObj = (PostingMain)session.getAttribute("module");
                newPostingModuleObj.setConfiguration(parameters);
                html = newPostingModuleObj.execute(parameters, user.getSiteId(), language);

                tmpMain = newPostingModuleObj.getThemsAndLinks();
                session.setAttribute("thems", tmpMain);
                session.setAttribute("module", newPostingModuleObj);
            }
        }
        // Mapping a missing mode to "" lets the equals tests below run; "" matches no branch.
        if(mode == null) mode = "";
        if(mode.equals("preview"))
        {
            PostingMain tempModule = null;
            // A missing or non-numeric mid throws here; the catch only logs it, so the preview
            // page is still forwarded, with empty html.
            try {
                // mid 0 means a module not yet stored: the session module is used if there is one,
                // otherwise the blank PostingMain created at the start of perform.
                if(Long.parseLong(request.getParameter("mid")) == 0)
                {
                    if(session.getAttribute("module") != null)
                    {
                        session.removeAttribute("thems");
                        newPostingModuleObj = (PostingMain)session.getAttribute("module");
                    }

                    html = newPostingModuleObj.execute(parameters, user.getSiteId(), language);
                    tmpMain = newPostingModuleObj.getThemsAndLinks();
                    session.setAttribute("thems", tmpMain);
                    session.setAttribute("module", newPostingModuleObj);
                }
                else
                {

                    // For a stored module the one already in the session is preferred to a fresh
                    // load by mid, so a module held in the session is previewed as edited; only
                    // without one is it read from the engine.
                    if(session.getAttribute("module") != null)
                    {
                        session.removeAttribute("thems");
                        tempModule = (PostingMain)session.getAttribute("module");
                    }
                    else
                    {
                        tempModule = (PostingMain)logicService.getModule(Long.parseLong(request.getParameter("mid")), user.getSiteId());
                        session.removeAttribute("thems");
                    }

                    html = tempModule.execute(parameters, user.getSiteId(), language);
                    tmpMain = tempModule.getThemsAndLinks();
                    session.setAttribute("thems", tmpMain);
                    session.setAttribute("module", tempModule);
                    request.setAttribute("html", html);
                }
            }catch(Exception e) {Log2.logError(getClass(), e);}
            request.setAttribute("html", html);
            return new Forward("/jsp/previewposting.jsp");
        }
        else if(mode.equals("links"))
        {
            // Configures the session module from the form and reloads "thems" from it for the
            // links page, overwriting any unconfirmed table edits in the session.
            tmpMain = new String[0][0];
            newPostingModuleObj =(PostingMain)session.getAttribute("module");
            newPostingModuleObj.setConfiguration(parameters);
            tmpMain = newPostingModuleObj.getThemsAndLinks();
            session.setAttribute("module", newPostingModuleObj);
            session.setAttribute("thems", tmpMain);
            return new Forward("/jsp/postinglinks.jsp");

        }
        else if(mode.equals("list"))
        {
            // With an empty table nothing is forwarded here and control drops to the preview
            // forward at the end of perform.
            if(thems.length != 0)
            {
                filterthems = filteringThemes(thems);
                session.setAttribute("filterthems", filterthems);
                return new Forward("/jsp/iframe_listthems.jsp");
            }
        }
        else if(mode.equals("del"))
        {
            // Drops every row of the named theme, its placeholder and all its links, while rows of
            // other themes keep their order; for rows A, A, B and theme A only B is left.
            String theme = request.getParameter("theme");
            ArrayList alist = new ArrayList(thems.length);
            for(int i = 0; i < thems.length; i++)
                if(!theme.equals(thems[i][0]))
                    alist.add(thems[i]);

            thems = (String[][])alist.toArray(new String[0][0]);
            session.setAttribute("thems", thems);
            // filteringThemes reads themes[0], so the empty case stores an empty array instead of
            // calling it; add and edit guard it the same way.
            if(thems.length != 0)
            {
                filterthems = filteringThemes(thems);
                session.setAttribute("filterthems", filterthems);
            }
            else
            {
                filterthems = new String[0][0];
                session.setAttribute("filterthems", filterthems);
            }
            return new Forward("/jsp/iframe_listthems.jsp");
        }
        else if(mode.equals("add"))
        {
            // A theme already present leaves the table as it was; a new theme is appended as a
            // placeholder row {name, "", ""} after all existing rows.
            boolean themeExists = false;
            String th = request.getParameter("them");
            ArrayList alist = new ArrayList(thems.length);
            for(int i = 0; i < thems.length; i++)
                if(th.equals(thems[i][0]))
                    themeExists = true;

            for(int i = 0; i < thems.length; i++)
            {
                alist.add(thems[i]);

            }
            if(!themeExists)
            {
                String[][] tmp = {{th, "", ""}};
                alist.add(tmp[0]);
            }
            thems = (String[][])alist.toArray(new String[0][0]);
            session.setAttribute("thems", thems);
            if(thems.length != 0)
            {
                filterthems = filteringThemes(thems);
                session.setAttribute("filterthems", filterthems);
            }
            else
            {
                filterthems = new String[0][0];
                session.setAttribute("filterthems", filterthems);
            }
            return new Forward("/jsp/iframe_listthems.jsp");
        }
        else if(mode.equals("edit"))
        {
            String th = request.getParameter("them");
            String thOld = request.getParameter("themold");
            // Renames in place: every row whose theme equals themold, placeholder and links alike,
            // takes the new name, so the rows stay grouped under it.
            for(int i = 0; i < thems.length; i++)
                if(thOld.equals(thems[i][0]))
                    thems[i][0] = th;

            session.setAttribute("thems", thems);
            if(thems.length != 0)
            {
                filterthems = filteringThemes(thems);
                session.setAttribute("filterthems", filterthems);
            }
            else
            {
                filterthems = new String[0][0];
                session.setAttribute("filterthems", filterthems);
            }
            return new Forward("/jsp/iframe_listthems.jsp");
        }
        else if(mode.equals("listlinks"))
        {
            // The theme comes from the request or, when absent, from the value an earlier
            // listlinks stored; "0" selects the theme of the first row. The chosen theme is kept
            // in session "theme" for the addlink and dellink modes that follow.
            String theme = request.getParameter("theme");
            if(theme == null)
                theme = (String)session.getAttribute("theme");
            thems = (String[][])session.getAttribute("thems");
            if(thems.length != 0)
            {
                session.setAttribute("thems", thems);
                if(theme.equals("0"))
                    session.setAttribute("theme", thems[0][0]);
                else
                    session.setAttribute("theme", theme);
            }
            else
            {
                session.setAttribute("theme", theme);
            }
            return new Forward("/jsp/iframe_listlinks.jsp");
        }
        else if(mode.equals("addlink"))
        {
            String rid = request.getParameter("link");
            try {
                // The link parameter is a resource id; the Section loaded with it supplies the
                // file name stored in the row's third column.
                Section file = (Section)logicService.getEntity(Long.parseLong(rid), user.getSiteId());
                String fileName = file.getName();
                String theme = (String)session.getAttribute("theme");
                boolean linkInserted = false;
                // Skips the insert when the current theme already has a row with this file name,
                // since the duplicate check compares names, not ids. Otherwise the new row goes
                // directly before the first row of that theme, and linkInserted stops any second
                // insert. A theme with no rows gets no link. A failed lookup is logged and the
                // list page is shown unchanged.
                ArrayList alist = new ArrayList(thems.length);
                for(int i = 0; i < thems.length; i++)
                    if(theme.equals(thems[i][0]) && fileName.equals(thems[i][2]))
                        linkInserted = true;

                for(int i = 0; i < thems.length; i++)
                    if(theme.equals(thems[i][0]) && !linkInserted)
                    {
                        String[][] tmp = {{thems[i][0], rid, fileName}};
                        alist.add(tmp[0]);
                        alist.add(thems[i]);
                        linkInserted = true;
                    }
                    else
                        alist.add(thems[i]);

                thems = (String[][])alist.toArray(new String[0][0]);
                session.setAttribute("thems", thems);
                return new Forward("/jsp/iframe_listlinks.jsp");
            } catch (Exception e) {
                Log2.logError(getClass(), e);
            }
            return new Forward("/jsp/iframe_listlinks.jsp");
        }
        else if(mode.equals("ok"))
        {
            // Hands the edited table to the module and clears "thems", so the preview and links
            // modes rebuild it from the module afterwards.
            newPostingModuleObj = (PostingMain)session.getAttribute("module");
            thems = (String[][])session.getAttribute("thems");
            newPostingModuleObj.setThemsAndLinks(thems);
            session.setAttribute("module", newPostingModuleObj);
            session.removeAttribute("thems");

            return new Forward("/jsp/postingconfig.jsp");
        }
        else if(mode.equals("cancel"))
        {
            // Discards the edited table without calling the module, so the module's own table
            // stays as it was.
            session.removeAttribute("thems");
            return new Forward("/jsp/postingconfig.jsp");
        }
        else if(mode.equals("dellink"))
        {
            String Link = request.getParameter("link");
            String theme = (String)session.getAttribute("theme");
            String temp = theme;
            ArrayList alist = new ArrayList(thems.length);
            // Keeps all rows of other themes and those rows of the current theme whose file name
            // differs from link, so links are matched by name, not id. For example, theme A with
            // rows {A,"",""} and {A,5,x.html} and link x.html leaves only the placeholder.
            for(int i = 0; i < thems.length; i++)
                if(theme.equals(thems[i][0]) && !Link.equals(thems[i][2]))
                    alist.add(thems[i]);
                else if(!theme.equals(thems[i][0]))
                    alist.add(thems[i]);

            thems = (String[][])alist.toArray(new String[0][0]);
            session.setAttribute("thems", thems);
            return new Forward("/jsp/iframe_listlinks.jsp");
        }
        else if(mode.equals("tree"))
        {
            // Stores in the session the TreeBean and the return, cancel and iframe targets for the
            // tree page at tree.do, with datatype 1 in both the iframe URL and the session value.
            request.getSession().setAttribute("tree", new TreeBean("emptyActions", 1, TreeBean.RSMASK_EMPTY));
            request.getSession().setAttribute("returnaction", "/jsp/sections.do");
            request.getSession().setAttribute("cancelaction", "/jsp/sections.do");
            request.getSession().setAttribute("iframereturn", "/jsp/datalist.do?datatype=1");
            request.getSession().setAttribute("datatype", new Integer(1));
            return new Forward("/jsp/tree.do");
        }

        // Reached when no branch returned, such as a missing or unknown mode or list with an empty
        // table; html is non-empty only if the form branch at the top ran.
        request.setAttribute("html", html);
        return new Forward("/jsp/previewposting.jsp");
    }

    /**
     *
     * @param themes The array of themes.
     * @return Filtered Array of themes.
     */
    public String[][] filteringThemes(String[][] themes)
    {
        ArrayList filterthemes = new ArrayList(themes.length);
        // themes must hold at least one row, because the first row opens the first group; every
        // caller checks the length first.
        String newTheme = themes[0][0];
        filterthemes.add(themes[0]);
        // Keeps the first row of each run of equal themes, so only adjacent rows collapse: themes
        // A, A, B, A give A, B, A.
        for(int j = 1; j < themes.length; j++)
            if(!newTheme.equals(themes[j][0]))
            {
                newTheme = themes[j][0];
                filterthemes.add(themes[j]);

            }
        String[][] filter = (String[][])filterthemes.toArray(new String[0][0]);
        // The result rows are new arrays of three slots; only the theme name is set, after
        // sanitizing, and the id and name slots stay null.
        String[][] result = new String[filter.length][3];
        for(int i = 0; i < filter.length; i++)
        {
            result[i][0] = NameSanitizer.sanitize(filter[i][0]);
        }
        return result;

    }
}
