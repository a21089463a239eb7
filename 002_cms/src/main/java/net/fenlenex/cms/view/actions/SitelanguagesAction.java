/*
 * Forwards straight to the site languages JSP with no request handling or permission override of
 * its own.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SitelanguagesAction extends Action {

    public Forward perform (HttpServlet servlet, HttpServletRequest request, 
        HttpServletResponse response)
        throws IOException, ServletException 
    {
        // No attributes are set, so the JSP must find its data elsewhere, such as the iframe
        // served by SitelanguageslistAction.
        return new Forward("/jsp/site_languages.jsp"); 
    }
}
