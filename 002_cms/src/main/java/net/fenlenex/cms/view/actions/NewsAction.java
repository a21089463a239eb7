/*
 * Prepares the edit form for a news-line module. Save and cancel clear the session's editing
 * copies and redirect, to saving or to the module list. Otherwise the module comes from mid, with
 * "0" meaning a new one, or from the session editing copy when fromedit is present. The result is
 * stored as both editingmenu and module for the form.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.news.NewsLineMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * News module
 */

public class NewsAction extends Action{
    
    public Forward perform(HttpServlet servlet, HttpServletRequest  request,
                           HttpServletResponse response) throws IOException, ServletException {
        
        // Extract attributes we will need
        
        Engine moduleLogic = Engine.getInstance();
        
        BundleCache cache = new BundleCache();
        User user = (User) request.getSession().getAttribute("user");
        
        // Extract parameters
        Locale locale = new Locale(user.getLanguage(), "");
        HttpSession session = request.getSession();
        
        if (request.getParameter("save") != null) {
            session.removeAttribute("editingmenu");
            session.removeAttribute("editingmenuforcancel");
            // A random number is appended so that each save forward has a different URL.
            return (new Forward("/jsp/savemoduleconfiguration.do?r=" + Math.random()));
        } else if (request.getParameter("cancel") != null) {
            session.removeAttribute("editingmenu");
            session.removeAttribute("editingmenuforcancel");
            return (new Forward("/jsp/modules.do"));
        }
        
        session.setAttribute("submenu", "attrmenu");
        // The previous module is removed before a new one is chosen. If no mid is sent and there
        // is no fromedit, module and editingmenu end up null.
        session.removeAttribute("module");
        
        NewsLineMain news = null;
        
        String mid = request.getParameter("mid");
        
        moduleLogic = Engine.getInstance();
        
        if (mid != null){
            try{
                // "0" creates an unsaved module. Any other mid loads it from the engine unless the
                // request comes back from editing.
                if (mid.equals("0")){
                    news = new NewsLineMain();
                } else if (request.getParameter("fromedit") == null){
                    news = (NewsLineMain) moduleLogic.getModule(Long.parseLong(mid), user.getSiteId());
                }
            }catch (Exception e) {
                // A non-numeric mid or a failed load is only logged, and news stays null.
                Log2.logError(getClass(), e);
            }
        }
        // fromedit always takes the module being edited from the session, replacing anything
        // loaded above.
        if (request.getParameter("fromedit") != null) {
            news = (NewsLineMain) session.getAttribute("editingmenu");
        }
        // coming from cancel button
        if (request.getParameter("cancel") != null) {
            news = (NewsLineMain) session.getAttribute("editingmenuforcancel");
        }
        session.setAttribute("editingmenu",news);
        session.setAttribute("module", news);
        
        return (new Forward("/jsp/newsedit.jsp"));
    } // END perform
}
