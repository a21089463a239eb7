/*
 * Prepares the menu editor page and puts the SimpleMenu being edited into the session under
 * "editingmenu". A "mid" of "0" gives a new empty menu with depth 5, any other id loads that
 * module for the user's site, and a "fromedit" parameter reuses the menu already in the session.
 * The chosen menu's type is then used to fetch all modules of that type on the site. The JSP gets
 * these as the request attribute "submenu", which is separate from the session string "submenu"
 * set here.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class OldmenuAction extends Action {
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
        Engine logicService = Engine.getInstance();
        // The session user supplies the site id for both lookups and the locale for the error
        // message.
        User currentUser = (User)request.getSession().getAttribute("user");        
        HttpSession session = request.getSession();
        session.setAttribute("submenu", "attrmenu");
        // Clearing these session keys stops values left from an earlier menu edit from reaching
        // this one.
        session.removeAttribute("sourcemenu");
        session.removeAttribute("iconfor");
        SimpleMenu menu = null;
        // Of several "mid" values, the last one other than "0" wins. For example,
        // mid=0&mid=7&mid=9 gives "9". With no values, or only zeros, mid stays "0" and an empty
        // menu is built.
        String[] values = request.getParameterValues("mid");
        String mid = "0";
        if (values!=null) {
            for (int i=0; i<values.length; i++) {
                if (!values[i].equals("0")) {
                    mid = values[i];
                }
            }
        }        
        if (mid != null) {
            try {
                if (mid.equals("0")) {
                    menu = new SimpleMenu();
                    menu.setMaxDepth(5);
                    menu.setName("newmenu");
                    Vector v = new Vector();
                    menu.setSource(v);
                    long[] l = {0, 0, 0, 0, 0};
                } else {
                    // With "fromedit" present the stored module is not loaded, because the session
                    // copy replaces the menu below.
                    if (request.getParameter("fromedit") == null) {
                        // A non-numeric mid throws NumberFormatException, which is not caught
                        // here. The module found is cast to SimpleMenu, so a module of another
                        // class fails with ClassCastException.
                        menu = (SimpleMenu)logicService.getModule(Long.parseLong(mid),
                            currentUser.getSiteId());
                    }
                }
            } catch (DatabaseException e) {
            	Log2.logError(getClass(), e);
            	// Returning here leaves the session's "editingmenu" unchanged, because the store
            	// below is never reached.
            	return new ErrorForward(request, new BundleCache().getString(currentUser.getLocale(), "errors.databaseexception"));
            }
        }
        if (request.getParameter("fromedit") != null) {
            // Precondition: an earlier request must have stored "editingmenu". If it did not, menu
            // is null and the getType call below throws.
            menu = (SimpleMenu)session.getAttribute("editingmenu");
        }
        // Storing whichever menu was chosen lets a later "fromedit" request continue with the same
        // object.
        session.setAttribute("editingmenu", menu);
        Vector submenulist = new Vector();
        String[] types = new String[1];
        // A one-element type filter, so only modules of the same type as the edited menu are
        // listed.
        types[0] = menu.getType();
        try {
            submenulist = CollectionUtils.toVector(
                logicService.getModules(currentUser.getSiteId(),types));
        } catch (DatabaseException e) {
        	// On a database error only the log records it; submenulist stays an empty Vector, and
        	// the JSP gets a zero-length array.
        	Log2.logError(getClass(), e);
        }
        SimpleMenu[] submenu = new SimpleMenu[submenulist.size()];
        submenulist.toArray(submenu);
        request.setAttribute("submenu", submenu);
        return new Forward("/jsp/old_menuedit.jsp");
    }
}
