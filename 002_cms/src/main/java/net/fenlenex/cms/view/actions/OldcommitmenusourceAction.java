/*
 * Applies the menu sources from the request to the SimpleMenu held under the session attribute
 * sourcemenu, then copies the resulting source onto the menu under editingmenu. The copy happens
 * on both paths that get past setMenuSourcesFromRequest, so the editing menu carries whatever
 * source that call left behind. On the error path the request also gets an ErrorMsgBean, and the
 * redirect URL gets a random r value.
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
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class OldcommitmenusourceAction extends Action {
    
    public synchronized Forward perform(HttpServlet servlet, 
                                    HttpServletRequest request, 
                                    HttpServletResponse response) 
            throws IOException, ServletException {
        //General initialization
        HttpSession session = request.getSession();
        Engine logic = Engine.getInstance();
        EntityFormHandler entityFormHandler = new EntityFormHandler();
        BundleCache bundleCache = new BundleCache();
        // Get user and locale
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        
        // Adjust the source menu from request
        try {
            // load the source menu, apply the new settings from the request
            SimpleMenu radiomenu = (SimpleMenu) session.getAttribute("sourcemenu");
            // The site id is passed along with the language-only locale. The menu under sourcemenu
            // is not put back into the session afterwards.
            String errors = entityFormHandler.setMenuSourcesFromRequest(request, 
                    radiomenu, new Locale(user.getLanguage(), ""), user.getSiteId());
            if (errors != null){
                request.setAttribute("errormsg", new ErrorMsgBean(errors));
                // Copy the source to the editing menu
                ((SimpleMenu) session.getAttribute("editingmenu")).setSource(radiomenu.getSource());
                
                return new Forward(new StringBuffer("/jsp/oldmenu.do?" +
                        "fromedit=true&r=").append(Math.random()).toString());
            }
            
            // Setting source to editing menu
            SimpleMenu radiomenu2 = (SimpleMenu) session.getAttribute("editingmenu");
            // Only the source is copied, and the rest of the editing menu stays as it was.
            radiomenu2.setSource(radiomenu.getSource());
            session.setAttribute("editingmenu", radiomenu2);
        } catch (DatabaseException dbe){
            session.setAttribute("hint",
                    new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.databaseexception")));
            // A database failure leaves editingmenu untouched and shows a warning hint on the
            // returnaction page.
            return new Forward(session.getAttribute("returnaction").toString());
        }
        
        return new Forward("/jsp/oldmenu.do?fromedit=true");
    }
}
