/*
 * Applies the submitted parameters to the session's Search module, then either records the chosen
 * page as its output template and returns to the attribute page, or shows the template chooser
 * when no page was chosen.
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

public class SearchselecttemplateAction extends Action
{

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        Search search = (Search)session.getAttribute("module");
        // Applied in both branches, so form values are kept whether or not a template was picked.
        search.setConfiguration(request.getParameterMap());
        String pageId = request.getParameter("pageId");
        // A missing pageId or the literal text "null", in any case, counts as no choice; any other
        // value must parse as an int.
        if(pageId != null && !pageId.equalsIgnoreCase("null"))
        {
            search.setOutputTemplateId(Integer.parseInt(pageId));
            return new Forward("/jsp/searchattr.jsp");
        } else
        {
            return new Forward("/jsp/searchattr_template.jsp");
        }
    }
}
