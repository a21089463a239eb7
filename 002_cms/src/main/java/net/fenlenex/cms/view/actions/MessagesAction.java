package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This class represents the action to forward the request to the
 * the corresponding JSP page rendering the messages overview table. it also sets the active index in the menu to the index number of
 * the messages item and initializes so far not existing properties.
 * This class checks if the user has permission to use MESSAGES
 * (permission value, decimal 16777216) .
 */
public class MessagesAction extends Action {

	private Engine logicFacade = Engine.getInstance();

    /**This method processes the logic for this action
     * @param servlet The servlet that processes the actions
     * @param request The HttpServletRequest object representing the request
     * @param response The HttpServletResponse object representing the response
     * @return forward
     * @exception IOException
     * @exception ServletException
     */
	public Forward perform(HttpServlet servlet,
					 HttpServletRequest request,
					 HttpServletResponse response)
		throws IOException, ServletException {

		HttpSession session = request.getSession();
		((MainMenuBean) session.getAttribute("menu")).setActive(1);
		// initializes the message filter if it is not defined yet
		if (session.getAttribute("messagefilter") == null) {
			// Default filter: column 3 sorts by date sent (code 17), and direction 2 maps to order
			// code 12 in MessagelistAction.
			session.setAttribute("messagefilter", new SortBean(3,2));
		}
		// Forwards to another action path rather than straight to a JSP.
		return new Forward("/jsp/inmessages.do");
	}

	/**checks permission for this action to be invoked
	 * @param user	User object representing the related user
	 * @return true if the permission value 'MESSAGES' (dec. value 16777216) has been activated, false otherwise
	 */
	public boolean checkPermission(User user) {
		user.getPermission();
		try {
			// 16777216 is 2^24, a single permission bit. Any exception during the check denies
			// access.
			return logicFacade.hasAnyPermission(user, 16777216L);
		} catch (Exception e) {
			return false;
		}
	}
}
