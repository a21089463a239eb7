/*
 * Commits the menu being edited. Unless the request carries a cancel parameter, it copies the
 * submitted settings into the SimpleMenu held under the session attribute editingmenu, saves it
 * through the engine and then drops it from the session. The cancel path and the success path both
 * end on the module list. A database failure keeps the menu in the session and shows an error page
 * that leads back to the session's returnaction.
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
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Saves the menu and then returns to the module list.
 */
public class OldcommitmenuAction extends Action {
    
    /**
     * Synchronized on this action instance, so two requests handled by the same instance run the
     * read, update and save sequence one after the other.
     */
    public synchronized Forward perform(HttpServlet servlet,
                              HttpServletRequest request,
                              HttpServletResponse response) 
            throws IOException, ServletException {
        // General initialization
        HttpSession session = request.getSession();
        Engine logic = Engine.getInstance();
        EntityFormHandler entityFormHandler = new EntityFormHandler();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        SimpleMenu radiomenu;
        
        // Any value of cancel, even an empty one, counts as a cancel, and nothing is saved.
        if (request.getParameter("cancel") != null){
            // If canceled
            // Remove menu objects
            session.removeAttribute("editingmenu");
            return new Forward("/jsp/modules.do");
        }
        try {
            // retrieve the menu from session
            radiomenu = (SimpleMenu) session.getAttribute("editingmenu");
            // load the new settings from request into the menu object
            entityFormHandler.updateMenuSettings(request, radiomenu, 
                    new Locale(user.getLanguage(), ""));
            // The save stamps the module with the current time in milliseconds, along with the
            // user's site and id.
            logic.saveModule(radiomenu.getType(), radiomenu.getName(), radiomenu, user.getSiteId(), user.getId(), System.currentTimeMillis());
        } catch (DatabaseException e){
            BundleCache bundleCache = new BundleCache(); 
            return new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception"),
                    session.getAttribute("returnaction").toString());
        }
        // Remove menu object from session
        session.removeAttribute("editingmenu");
        return new Forward("/jsp/modules.do");
    }
}
