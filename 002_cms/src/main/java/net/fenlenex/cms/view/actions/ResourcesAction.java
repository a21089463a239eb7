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
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

// ----------------------------------------------------------------------------
/**
 * Resources action. Repeats initialization process of resources upload page.
 *
 */
public class ResourcesAction extends Action {

    // ------------------------------ MEMBERS ---------------------------------

    /** logic engine */
    Engine logic = Engine.getInstance();

    /** bundle cache */
    BundleCache bundleCache = new BundleCache();

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action.
     *
     * @param servlet the current servlet
     * @param request the request
     * @param response the response
     * @throws IOException
     * @throws ServletException
     * @return forward to start from top of resources
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        // Requires a User under "user" and a MainMenuBean under "menu" in the session. Without
        // them the casts or calls below throw.
        HttpSession session = request.getSession();
        Locale locale = ((User) session.getAttribute("user")).getLocale();
        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActive(5);
        session.setAttribute("submenu","resource");
        // A new tree replaces any earlier one, so the resources view starts from its initial state
        // on every visit.
        session.setAttribute("tree", new TreeBean("resourceActions", 1, TreeBean.RSMASK_EMPTY));
        // Return and cancel lead back to this action. ResourceslistAction forwards to
        // "iframereturn" when loading fails.
        session.setAttribute("returnaction","/jsp/resources.do");
        session.setAttribute("cancelaction", "/jsp/resources.do");
        session.setAttribute("iframereturn","/jsp/resourceslist.do");
        menu.setActiveSubmenu(-1);
        // The sorter is created only on the first visit, so the chosen sort column and direction
        // survive later visits.
        if(session.getAttribute("resourcesorter") == null)
            session.setAttribute("resourcesorter", new SortBean());
        return new Forward("/jsp/resources.jsp");
    }

    // ------------------------------------------------------------------------
    /**
     * Determines if a user has permission to execute action. Method checks
     * a global permission of the user.
     * @param user user to check
     * @return true if user have permission.
     */
    public boolean checkPermission(User user) {
        user.getPermission();
        // Any exception from the permission check denies access instead of failing the request.
        try {
            return logic.hasAnyPermission(user, 2048L);
        } catch (Exception e) {
            return false;
        }
    }
}

//----------------------------------------------------------------------------
// eof
