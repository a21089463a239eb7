/*
 * Updates the sort and filter state of the error page list, kept in the session under "pagesorter"
 * and "pagesfilter", then forwards back to the list action. A "col" parameter changes only the
 * sort column; otherwise the filter fields are rewritten from the form. Both beans must already be
 * in the session.
 */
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
 * Actions that changes the pages filter
 *
 */
public class ErrorpagefilterAction extends Action{

	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{

		PageFilterBean filterBean;
		HttpSession session = req.getSession();
		filterBean = (PageFilterBean)session.getAttribute("pagesfilter");
		SortBean sorterBean = (SortBean)session.getAttribute("pagesorter");
		String col = req.getParameter("col");
		String status = req.getParameter("status");

		// Column sort states
		if (col!=null){
			// col must be an integer string; a non-numeric value throws NumberFormatException.
			sorterBean.changeSortColumn(new Integer(col));
		}
		else {

			String titlefilter = req.getParameter("titlefilter");
			String sectionfilter = req.getParameter("sectionfilter");
			String statusfilter = req.getParameter("statusfilter");

			// Filter active state
			if (status==null){
				// Without a "status" parameter, each request flips the active flag, so two such
				// submits bring it back to where it was. When "status" is present, the flag is
				// left as it is.
				filterBean.setActive(!filterBean.isActive());
			}

			// When filter state is pressed in plane form record
			filterBean.setTitle(titlefilter);
			filterBean.setSection(sectionfilter);
			// statusfilter is required whenever col is absent: a null or non-numeric value makes
			// new Integer throw NumberFormatException.
			filterBean.setStatus(new Integer(statusfilter));
		}
		return new Forward("/jsp/errorpageslist.do");
	}
}
