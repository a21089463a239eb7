package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.modules.rotation.Rotation;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

// ----------------------------------------------------------------------------
/**
 * Deletes a banner from the rotation module.
 */
public class RotationbannerdelAction extends Action {

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /** 
     * Performs action, deletes the banner given by the banner_id parameter.
     * 
     * @param servlet
     * @param request
     * @param response
     * @return rotation list forward
     * @throws IOException 
     * @throws ServletException 
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // "banner_id" must be a number. Long.valueOf throws NumberFormatException when it is
        // missing or not numeric.
        long bannerId = Long.valueOf(request.getParameter("banner_id")).longValue();
        // Requires a Rotation module under "module" in the session, and the banner is deleted from
        // it.
        Rotation module = (Rotation)request.getSession().getAttribute("module");
        module.deleteBanner(bannerId);
        return new Forward("/jsp/rotationlist.jsp");
    }
}
//----------------------------------------------------------------------------
// eof
