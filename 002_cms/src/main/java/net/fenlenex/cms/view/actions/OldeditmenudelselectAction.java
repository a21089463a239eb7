/*
 * Removes the sources chosen in the request from the SimpleMenu held under the session attribute
 * sourcemenu and stores that menu back. When removeMenuSources returns an error string, the
 * message goes on the request and the editor page is shown again in edit mode. Otherwise the next
 * page is the source selection view.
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
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Removes the selected source from the source menu. 
 */
public class OldeditmenudelselectAction extends Action {
    
    /**
     * Synchronized on the action instance, so concurrent calls on one instance do not interleave
     * their changes to the session's source menu.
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
        
        // Delete the source
        try {
            // load the source menu, apply the request and commit it to session
            SimpleMenu radiomenu = (SimpleMenu) session.getAttribute("sourcemenu");
            // A null result means the removal went through without errors.
            String errors = entityFormHandler.removeMenuSources(
                    request, radiomenu, new Locale(user.getLanguage(), ""), user.getSiteId());
            if (errors != null){
                request.setAttribute("errormsg", new ErrorMsgBean(errors));
                session.setAttribute("sourcemenu", radiomenu);
                return new Forward("/jsp/oldmenu.do?fromedit=true");
            }
            session.setAttribute("sourcemenu", radiomenu);
        } catch (DatabaseException dbe){
            BundleCache bundleCache = new BundleCache(); 
            // The message key here is errors.resourcebaseexception, not the
            // errors.databaseexception key used by the other menu actions.
            return new ErrorForward(request, bundleCache.getString(locale, "errors.resourcebaseexception"),
                    session.getAttribute("returnaction").toString());
        }
        
        // Success leads to old_menuedit_select2.jsp rather than back to oldmenu.do.
        return new Forward("/jsp/old_menuedit_select2.jsp");
    }
}
