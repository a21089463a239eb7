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
 * Adds a banner to the rotation module.
 */
public class RotationbanneraddAction extends Action {

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /** 
     * Performs action, adds a banner from request parameters.
     * 
     * @param servlet
     * @param request
     * @param response
     * @return rotation list forward
     * @throws IOException 
     * @throws ServletException 
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String name = request.getParameter("banner_name");
        String descr = request.getParameter("banner_descr");
        String content = request.getParameter("banner_content");
        // "banner_available" behaves as a checkbox: present with any value gives 1, absent gives
        // 0.
        int available = request.getParameter("banner_available") == null ? 0 : 1;
        // Requires a Rotation module under "module" in the session. The banner is added to that
        // module.
        Rotation module = (Rotation)request.getSession().getAttribute("module");
        module.addBanner(name, descr, content, available);
        // Goes straight to the list page, not through RotationlistAction.
        return new Forward("/jsp/rotationlist.jsp");
    }
}
//----------------------------------------------------------------------------
// eof
