/*
 * Shows the statistics page. It marks the statistics submenu as active, both in the session and in
 * the session's main-menu bean, and sets the cancel target back to this action. checkPermission
 * grants access only when the engine reports the user holds the given permission value, and any
 * exception counts as denied.
 */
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
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class StatisticsAction extends Action {
	public StatisticsAction() {
	}

	public net.fenlenex.cms.view.controller.Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HttpSession session = request.getSession();
		session.setAttribute("submenu", "statistic");
		// Requires a MainMenuBean under "menu" in the session, since it is cast and used on the
		// next line.
		session.setAttribute("cancelaction", "/jsp/statistics.do");
		((MainMenuBean) session.getAttribute("menu")).setActiveSubmenu(1);
		return new Forward("/jsp/statistics.jsp");
	}

	/**
	 * The engine instance is taken once, when the action object is created.
	 */
	private Engine logic = Engine.getInstance();

	public boolean checkPermission(User user) {
		user.getPermission();
		try {
			// The result depends only on hasAnyPermission; the getPermission call above does not
			// change it.
			return logic.hasAnyPermission(user, 33554432L);
		} catch (Exception e) {
			return false;
		}
	}
}
