/*
 * Changes the sort column of the template-version list kept in the session as
 * "versionstemplatesorter", then reloads the version list for the template named by "tid".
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
 * Changes the sort column of the list of template versions.
 */
public class ChangeversionstemplatesortAction extends Action {

	@Override
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		HttpSession session = request.getSession();
		// A missing or non-numeric "col" throws NumberFormatException out of perform.
		int col = new Integer(request.getParameter("col")).intValue();
		SortBean sorter = (SortBean) session.getAttribute("versionstemplatesorter");
		sorter.changeSortColumn(col);

		String templateId = request.getParameter("tid");
		// "tid" is appended unchanged, so an absent parameter gives "id=null".
		return new Forward("/jsp/vcstemplates.do?id=" + templateId);
	}
}
