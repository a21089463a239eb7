package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Set resources list filter
 */
public class FilterresourcesAction extends Action
{

    /**
     * Process HTTP request resources list
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward to view resources list (Forward "/jsp/resourceslist.do")
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        user.getLocale();

        String c = request.getParameter("col");
        // Only sorting is handled; without col the sorter keeps its state and the list is shown
        // again.
        if (c != null)
        {
            // col must be integer text, and the session must hold the resource sorter.
            int col = new Integer(request.getParameter("col")).intValue();
            SortBean sorter = (SortBean)session.getAttribute("resourcesorter");
            sorter.changeSortColumn(col);
        }

        return new Forward("/jsp/resourceslist.do");
    }
}
