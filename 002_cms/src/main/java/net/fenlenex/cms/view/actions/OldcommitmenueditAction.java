/*
 * Applies the layout fields of the request to the SimpleMenu under the session attribute
 * editingmenu and sends the browser back to the old menu page in edit mode. A non-null string from
 * updateMenuLayout marks invalid input. It is wrapped in an ErrorMsgBean on the request, but the
 * menu is still stored and the same page is shown, so the error path and the normal path differ
 * only in that message.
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
 * Saves the menu settings to the session. 
 */
public class OldcommitmenueditAction extends Action {
    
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
        
        // Adjust the menu from request
        try {
            // load the menu, apply the new settings and commit it to session
            SimpleMenu radiomenu = (SimpleMenu) session.getAttribute("editingmenu");
            // The locale passed here has the user's language and no country, unlike the locale
            // from getLocale, which is used only for the database error text.
            String errors = entityFormHandler.updateMenuLayout(
                    request, radiomenu, new Locale(user.getLanguage(), ""));
            if (errors != null){
                request.setAttribute("errormsg", new ErrorMsgBean(errors));
                session.setAttribute("editingmenu", radiomenu);
                return new Forward("/jsp/oldmenu.do?fromedit=true");
            }
            session.setAttribute("editingmenu", radiomenu);
        } catch (DatabaseException e){
            BundleCache bundleCache = new BundleCache(); 
            // A database failure leads to an error page whose way back is the session's
            // returnaction.
            return new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception"),
                    session.getAttribute("returnaction").toString());
        }
        return new Forward("/jsp/oldmenu.do?fromedit=true");
    }
}
