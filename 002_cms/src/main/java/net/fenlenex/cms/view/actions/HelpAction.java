/*
 * Switches the session's main menu to tab 7 and its first submenu, then hands the request to the
 * /jsp/info.do action rather than to a page, so that action produces the response.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class HelpAction extends Action {

	/** 
	 * Class constructor.
	 */
	public HelpAction() {
		super();
	}

	/** 
   * Process the action.
	 */
	public Forward perform(HttpServlet servlet,
							HttpServletRequest request,
							HttpServletResponse response)
		throws IOException, ServletException {
		HttpSession session = request.getSession();
			// Activate the info menu tab.
			MainMenuBean menu =
				(MainMenuBean) session.getAttribute("menu");
			// The session must already hold a MainMenuBean under "menu".
			menu.setActive(7);
			menu.setActiveSubmenu(1);

			return new Forward("/jsp/info.do");
	}
}
