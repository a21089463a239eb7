/*
 * Updates the session's user-list filter or its sort column, then picks one of four list views. A
 * request with col changes only the sorter. Otherwise the login, name, role, enable and online
 * filters are replaced, and a missing status toggles whether the filter is active. The flags
 * addusers, adduserstodata and selecteditors are checked in that order, and the first one present
 * decides the forward. Without any of them the plain users list is shown.
 */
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
 * Set users list filter
 */
public class FilterusersAction extends Action
{

    /**
     * Process HTTP request users list
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward to view users list (Forward "/jsp/userslist.do")
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        // The session must already hold the userfilter and usersorter beans.
        UserFilterBean ufilter = (UserFilterBean)session.getAttribute("userfilter");
        String c = request.getParameter("col");
        String status = request.getParameter("status");

        if (c != null)
        {
            int col = new Integer(request.getParameter("col")).intValue();
            SortBean sorter = (SortBean)session.getAttribute("usersorter");
            // Calling changeSortColumn with the column index is the only effect of a sort request
            // apart from the forward chosen below.
            sorter.changeSortColumn(col);
        }
        else
        {
            String filterlogin      = request.getParameter("loginfilter");
            String filterrole       = request.getParameter("rolefilter");
            String filtername       = request.getParameter("namefilter");
            String filterenable     = request.getParameter("enablefilter");
            String filteronline     = request.getParameter("onlinefilter");
            request.getParameter("filterstatus");

            if (status == null) ufilter.setActive(!ufilter.isActive());

            ufilter.setLogin(filterlogin);
            ufilter.setName(filtername);
            // rolefilter, enablefilter and onlinefilter must be integer strings. A missing or
            // non-numeric value throws NumberFormatException, and the later filter fields are then
            // not set.
            ufilter.setRole(new Integer(filterrole));
            ufilter.setEnable(new Integer(filterenable));
            ufilter.setOnline(new Integer(filteronline));
        }
        String number;

        // The filter or sort change above applies whichever of these forwards is taken. Each
        // forward carries the matching id parameter (number, did or pid) on into the next view.
        if (request.getParameter("addusers") != null)
        {
            number = request.getParameter("number");
            return new Forward("/jsp/addusertogroup.do?number=" + number + "&fromgroups=true");
        }

        if (request.getParameter("adduserstodata") != null)
        {
            number = request.getParameter("did");
            return new Forward("/jsp/adduserlisttodata.do?did=" + number);
        }

        if (request.getParameter("selecteditors") != null)
        {
            number = request.getParameter("pid");
            return new Forward("/jsp/selecteditorslist.do?pid=" + number);
        }

        return new Forward("/jsp/userslist.do");
    }
}
