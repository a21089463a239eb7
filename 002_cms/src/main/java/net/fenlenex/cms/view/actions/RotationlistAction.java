package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

// ----------------------------------------------------------------------------
/**
 * Rotation list action. Forwards to the banner rotation list page.
 *
 */
public class RotationlistAction extends Action {

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action.
     *
     * @param servlet
     * @param request
     * @param response
     * @return rotation list forward
     * @throws IOException
     * @throws ServletException
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        // Nothing is loaded, checked or stored here. The list page is shown with the session as it
        // stands.
        return new Forward("/jsp/rotationlist.jsp");
    }
}
//----------------------------------------------------------------------------
// eof
