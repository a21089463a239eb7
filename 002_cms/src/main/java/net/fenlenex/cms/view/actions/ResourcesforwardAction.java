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
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

// ----------------------------------------------------------------------------
/**
 * Forward resources list position by one slide.
 *
 */
public class ResourcesforwardAction extends Action {

    /**
     * Page increment constant.
     */
    public static final int RESOURCES_VIEW_INCREMENT = 50;

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action.
     *
     * @param servlet
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     * @return forward to next page of resources
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        Engine logic = Engine.getInstance();
        HttpSession session = request.getSession();
        User user = ((User) session.getAttribute("user"));
        Locale locale = new Locale(user.getLanguage(), "");
        // "resourcesQuantity" must be an Integer in the session. Unboxing a missing value throws
        // NullPointerException.
        int resourcesQuantity = (Integer) session.getAttribute("resourcesQuantity");

        int rangeStart;
        String end = request.getParameter("end");
        if (end != null && end.equals("true")) {
            // "end=true" goes to the start of the last page by rounding the count minus one down
            // to a multiple of 50. For example, a count of 123 gives 100.
            rangeStart = ((resourcesQuantity - 1) / RESOURCES_VIEW_INCREMENT) * RESOURCES_VIEW_INCREMENT;
        } else {
            if (session.getAttribute("resourcesRangeStart") == null) {
                // No stored position means the first page (0) is showing, so the next page starts
                // at 50 when there are more than 50 resources.
                rangeStart = RESOURCES_VIEW_INCREMENT < resourcesQuantity ? RESOURCES_VIEW_INCREMENT : 0;
            } else {
                rangeStart = (Integer) session.getAttribute("resourcesRangeStart");
                rangeStart += RESOURCES_VIEW_INCREMENT;
                // A step to or past the count is undone. For example, a start of 100 with 120 resources
                // stays at 100.
                if (rangeStart >= resourcesQuantity) {
                    rangeStart -= RESOURCES_VIEW_INCREMENT;
                }
            }
        }
        session.setAttribute("resourcesRangeStart", new Integer(rangeStart));
        // Any value of "isitmenu" chooses the menu-editing list instead of the plain list.
        if (request.getParameter("isitmenu") != null) {
                return new Forward("/jsp/editmenuresourceslist.do");
        } else {
                return new Forward("/jsp/resourceslist.do");
        }
    }
}
//----------------------------------------------------------------------------
// eof
