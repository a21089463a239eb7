package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Module language choice 
 */

public class ModuleslanguagesAction extends Action {
    
    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return a <code>Forward</code> instance describing where and how
     * control should be forwarded.
     *
     * @param servlet The Servlet
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating
     * @return Next controller to which forward to
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
                           HttpServletResponse response) throws IOException, ServletException {
        // The user must already be logged in; without a "user" session attribute the site id
        // lookup below throws NullPointerException.
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        // "mid" must be present and numeric; a missing or malformed value makes parseLong throw
        // NumberFormatException, which is not caught here.
        long id = Long.parseLong(request.getParameter("mid"));
        Object module = null;
        try {
            // The module is looked up only within the user's own site. On a DatabaseException the
            // error is only logged, the session "module" keeps its earlier value, and the page
            // still renders.
            module = Engine.getInstance().getModule(id, user.getSiteId());
            session.setAttribute("module", module);
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }
        return (new Forward("/jsp/modules_languages.jsp"));
    }

}
