/*
 * Validates and saves the style of the menu being edited. The Style object comes from the
 * SimpleMenu in the session attribute editingmenu and is handed to updateMenuStyle. Invalid input
 * returns an error string and stops before anything is locked or saved. Valid input locks the
 * style for this session, removes its id from the list kept by the session's userlistener and
 * saves it under the user's site, after which the menu page is shown again in edit mode. Engine
 * failures put a warning hint in the session and return to returnaction.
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
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Applies the style settings from the request to the style of the
 * edited menu and saves the style. 
 */
public class OldcommitmenueditstyleAction extends Action {

    public synchronized Forward perform(HttpServlet servlet,
            HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {
        //General initialization
        HttpSession session = request.getSession();
        Engine logic = Engine.getInstance();
        EntityFormHandler entityFormHandler = new EntityFormHandler();
        BundleCache bundleCache = new BundleCache();
        // Get user and locale
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        
        // Save the style from request
        try {
            // load the menu, apply the new style settings and commit it to session
            SimpleMenu radiomenu = (SimpleMenu) session.getAttribute("editingmenu");
            Style style = radiomenu.getStyle();
            
            String errors = entityFormHandler.updateMenuStyle(request, 
                    style, new Locale(user.getLanguage(), ""));
            if (errors != null){
                request.setAttribute("errormsg", new ErrorMsgBean(errors));
                session.setAttribute("editingmenu", radiomenu);
                // The appended random number, for example r=0.731..., makes the URL differ from
                // one error redirect to the next.
                return new Forward(new StringBuffer("/jsp/oldmenu.do?" +
                        "fromedit=true&r=").append(Math.random()).toString());
            }
            // The style is locked with this session's id, then its id is removed from the
            // userlistener's list before saveStyle is called with the same session id. The id is
            // boxed as a Long so that remove looks for that object in the list.
            logic.lockEntity(style, session.getId());
            ((ActiveSessionListener) session.getAttribute("userlistener"))
                    .getList().remove(new Long(style.getId()));
            
            logic.saveStyle(style, user.getSiteId(), session.getId());
            session.setAttribute("editingmenu", radiomenu);
        } catch (ResourceStoreException lnse){
            // Return error message
            session.setAttribute("hint", new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.logicexception")));
            // A ResourceStoreException and a DatabaseException are handled the same way except for
            // the message key, and neither goes to an error page.
            return new Forward(session.getAttribute("returnaction").toString());
        } catch (DatabaseException dbe){
            session.setAttribute("hint",
                    new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.databaseexception")));
            return new Forward(session.getAttribute("returnaction").toString());
        }
        return new Forward("/jsp/oldmenu.do?fromedit=true");
    }
}
