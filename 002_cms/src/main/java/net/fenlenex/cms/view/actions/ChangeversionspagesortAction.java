/*
 * Changes the sort column of the page-version list kept in the session as "versionspagesorter",
 * then reloads the version list for the page named by "pid".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Changes the sort column of the list of page versions.
 * 
 */
public class ChangeversionspagesortAction extends Action {

	/**
	 * Constant that indicates sorting by date.
	 */
	public static final int DATE_SORT = 1;

	/**
	 * Constant that indicates sorting by name.
	 */
	public static final int NAME_SORT = 2;

	@Override
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		HttpSession session = request.getSession();
		// "col" must be an integer string; a missing or non-numeric value throws
		// NumberFormatException out of perform.
		int col = new Integer(request.getParameter("col")).intValue();

		SortBean sorter = (SortBean) session.getAttribute("versionspagesorter");
		// The sorter must already be in the session; the new column is applied to the same object,
		// so later requests see it.
		sorter.changeSortColumn(col);

		String pageId = request.getParameter("pid");
		// "pid" is appended unchanged, so an absent parameter gives "id=null".
		return new Forward("/jsp/vcs.do?id=" + pageId);
	}
}
