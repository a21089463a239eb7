package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Set pages view filter
 */
public class FilterpageAction extends Action
{

    /**
     * Process the HTTP request to set pages view filter<br>
     * The filter is implemented within list of pages (PList)
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward to List pages page (Forward)
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        // The page filter and sorter must already be in the session.
        HttpSession session = request.getSession();
        PageFilterBean pfilter = (PageFilterBean)session.getAttribute("pagesfilter");
        SortBean sorter = (SortBean)session.getAttribute("pagesorter");
        String c = request.getParameter("col");
        String status = request.getParameter("status");

        // A col value only changes the sort column; it must be integer text.
        if (c != null)
        {
            sorter.changeSortColumn(new Integer(c));
        }
        else
        {
            String filtertitle      = request.getParameter("titlefilter");
            String filtersection    = request.getParameter("sectionfilter");
            String filterstatus     = request.getParameter("statusfilter");
            String filterauthor     = request.getParameter("authorfilter");
            String filterpublicity  = request.getParameter("publicfilter");

            // A missing status toggles the filter on or off; any status value keeps its current
            // state.
            if (status == null) pfilter.setActive(! pfilter.isActive());

            pfilter.setTitle(filtertitle);
            pfilter.setSection(filtersection);
            // statusfilter and publicfilter must be integer text, or the Integer constructor
            // throws.
            pfilter.setStatus(new Integer(filterstatus));
            pfilter.setAuthor(filterauthor);
            pfilter.setPublicity(new Integer(filterpublicity));
        }

        return new Forward("/jsp/plist.do");
    }
}
