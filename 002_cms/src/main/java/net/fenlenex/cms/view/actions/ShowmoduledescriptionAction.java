package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Show the description of a module.
 *
 */
public class ShowmoduledescriptionAction extends Action {

	/**
	 * Perform the standard action. This method presents the module
	 * description.
	 *
	 * @param servlet The servlet instance
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @return The proposed forward
	 * @throw ServletException if there's a serious servlet problem
	 * @throw IOException if there's an I/O problem
	 */
	public Forward perform(HttpServlet servlet,
						   HttpServletRequest request,
						   HttpServletResponse response)
		throws IOException, ServletException {

		HttpSession session = request.getSession();
		String name = request.getParameter("name");

		//Find the module in the module table
		TreeMap mods = (TreeMap)session.getAttribute("tableOfModules");
		String description = (String)mods.get(name);
		if (description == null)
			description = "";
		request.setAttribute("description", description);
		return new Forward("/jsp/typemoduledescription.jsp");		
	}
}
