package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Set guests list filter
 */
public class FilterguestsAction extends Action
{

    /**
     * Process HTTP request guests list
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward to view guests list (Forward "/jsp/guestslist.do")
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        // The guest filter and guest sorter must already be in the session.
        HttpSession session = request.getSession();
        UserFilterBean ufilter = (UserFilterBean)session.getAttribute("guestfilter");
        String c = request.getParameter("col");
        String status = request.getParameter("status");

        // A col parameter only changes the sort column and leaves the filter untouched; it must be
        // integer text.
        if (c != null)
        {
            int col = new Integer(request.getParameter("col")).intValue();
            SortBean sorter = (SortBean)session.getAttribute("guestsorter");
            sorter.changeSortColumn(col);
        }
        else
        {
            String filterlogin      = request.getParameter("loginfilter");
            String filtername       = request.getParameter("namefilter");
            String filterenable     = request.getParameter("enablefilter");

            // A missing status toggles the filter on or off; any status value keeps its current
            // state.
            if (status == null) ufilter.setActive(!ufilter.isActive());

            ufilter.setLogin(filterlogin);
            ufilter.setName(filtername);
            // enablefilter must be integer text, or this line throws.
            ufilter.setEnable(new Integer(filterenable));
        }

        return new Forward("/jsp/guestslist.do");
    }
}
