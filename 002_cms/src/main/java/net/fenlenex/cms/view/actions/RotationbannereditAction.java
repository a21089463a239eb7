/*
 * Updates one banner of the rotation module held in the session from the submitted form fields,
 * then shows the rotation list page. The module instance is shared through the session attribute
 * "module", so the edit applies to whatever module an earlier action placed there.
 */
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
 * Edits a banner of the rotation module.
 */
public class RotationbannereditAction extends Action {

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /** 
     * Performs action, updates a banner from request parameters.
     * 
     * @param servlet
     * @param request
     * @param response
     * @return rotation list forward
     * @throws IOException 
     * @throws ServletException 
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A missing or non-numeric banner_id makes Long.valueOf throw NumberFormatException before
        // any banner is changed.
        long bannerId = Long.valueOf(request.getParameter("banner_id")).longValue();
        String name = request.getParameter("banner_name");
        String descr = request.getParameter("banner_descr");
        String content = request.getParameter("banner_content");
        // The checkbox counts only by presence: any value gives 1, and absence gives 0.
        int available = request.getParameter("banner_available") == null ? 0 : 1;
        // The cast requires the session's "module" attribute to hold a Rotation. If it is absent,
        // the editBanner call fails with a NullPointerException.
        Rotation module = (Rotation)request.getSession().getAttribute("module");
        // Every field is passed through, so a text parameter missing from the form reaches
        // editBanner as null.
        module.editBanner(bannerId, name, descr, content, available);
        return new Forward("/jsp/rotationlist.jsp");
    }
}
//----------------------------------------------------------------------------
// eof
