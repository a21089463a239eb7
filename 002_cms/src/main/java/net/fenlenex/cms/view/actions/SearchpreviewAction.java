/*
 * Applies the submitted parameters to the Search module stored in the session under "module" and
 * forwards to the preview page with the module's preview HTML in the "html" request attribute.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.search.Search;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SearchpreviewAction extends Action
{

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        try
        {
            // If anything fails, for example when no Search is in the session, "html" is left
            // unset and the same preview page is still forwarded to.
            Search mod = (Search)session.getAttribute("module");
            mod.setConfiguration(request.getParameterMap());
            request.setAttribute("html", mod.getPreviewHtml());
        } catch(Exception e) { }

        return new Forward("/jsp/searchattr_preview.jsp");
    }

}
