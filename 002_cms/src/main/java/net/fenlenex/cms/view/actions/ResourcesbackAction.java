/*
 * Moves the resources list one page back by lowering the session value "resourcesRangeStart" by
 * ResourcesforwardAction.RESOURCES_VIEW_INCREMENT (50), and never below 0. A "home=true" request
 * jumps straight to the first page instead. ResourcesforwardAction moves the same value forward,
 * and the list actions it forwards to read that value to pick the visible slice.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

// ----------------------------------------------------------------------------
/**
 * JumpBack action. Decrements display range of resources.
 *
 */
public class ResourcesbackAction extends Action {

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
     * @return back to list forward
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        HttpSession session = request.getSession();
        String home = request.getParameter("home");
        int rangeStart;
        // Only the exact text "true" resets the position; any other value, or no value, steps back
        // one page.
        if (home != null && home.equals("true")) {
            rangeStart = 0;
        } else {
            // No stored position means the list is already on its first page.
            if (session.getAttribute("resourcesRangeStart") == null) {
                rangeStart = 0;
            } else {
                rangeStart = (Integer) session.getAttribute("resourcesRangeStart");
                // For example, a start of 120 becomes 70, and a start of 30 becomes -20, which the
                // clamp below turns into 0.
                rangeStart -= ResourcesforwardAction.RESOURCES_VIEW_INCREMENT;
                if (rangeStart < 0) {
                    rangeStart = 0;
                }
            }
        }
        // The value is stored as an Integer because ResourcesforwardAction casts this attribute
        // back to Integer.
        session.setAttribute("resourcesRangeStart", new Integer(rangeStart));
		// Only the presence of "isitmenu" counts, not its value; it sends the user back to the
		// menu-editing variant of the resources list.
		if(request.getParameter("isitmenu") != null)
				return new Forward("/jsp/editmenuresourceslist.do");
		else
				return new Forward("/jsp/resourceslist.do");
    }
}
//----------------------------------------------------------------------------
// eof
