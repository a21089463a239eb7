package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Action to present the section tree control.
 *
 */
public class SelecttreesectionAction extends Action {

	Engine logic = Engine.getInstance();
	BundleCache cache = new BundleCache();

	/**
	 * Perform the standard action.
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
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

        String id = request.getParameter("id");

        session.setAttribute("returnaction", "/jsp/sections.do");
        session.setAttribute("cancelaction", "/jsp/sections.do");
        session.setAttribute("iframereturn", "/jsp/datalist.do?datatype=1");
        session.setAttribute("datatype", new Integer(1));
        session.setAttribute("tree", new TreeBean("emptyActions", 1, TreeBean.RSMASK_EMPTY));

		//Redirect to the tree view
		return new Forward ("/jsp/tree.do");		
	}
}
