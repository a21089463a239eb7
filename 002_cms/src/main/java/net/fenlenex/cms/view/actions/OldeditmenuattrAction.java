/*
 * Prepares the attribute page of the old menu editor. It takes the SimpleMenu under editingmenu,
 * or a new one when there is none, assigns the user's site, loads the request's settings into it
 * and puts the site's styles on the request for the JSP. The menu is written back to the session
 * only after both steps succeed, so on a failure a newly created menu never reaches the session.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class OldeditmenuattrAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        Engine logic = Engine.getInstance();
        BundleCache bundleCache = new BundleCache();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        
        SimpleMenu radiomenu = (SimpleMenu) session.getAttribute("editingmenu");
        if (radiomenu == null)
            radiomenu = new SimpleMenu();
        
        // The site id is set on every call, also for a menu that already existed in the session.
        radiomenu.setSiteID(user.getSiteId());
        
        // Load the menu settings from the request
        EntityFormHandler entityFormHandler = new EntityFormHandler();
        BundleCache bundleCache2 = new BundleCache();
        try {
            // Unlike the commit actions, this passes the user's full locale from getLocale rather
            // than a language-only locale.
            entityFormHandler.updateMenuSettings(request, radiomenu, locale);
        } catch (DatabaseException dbe){
            return new ErrorForward(request, bundleCache2.getString(locale, "errors.databaseexception"),
                    session.getAttribute("returnaction").toString());
        }
        
        try {
            // A failure here gives a warning hint instead of an error page, even though the
            // settings were already applied to the menu object.
            request.setAttribute("styles", Engine.getInstance().getStyles(user.getSiteId()));
        } catch (DatabaseException dbe){
            session.setAttribute("hint",
                    new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.databaseexception")));
            return new Forward(session.getAttribute("returnaction").toString());
        }
        
        session.setAttribute("editingmenu", radiomenu);
        return new Forward("/jsp/old_menuedit_attr.jsp");
    }
}
