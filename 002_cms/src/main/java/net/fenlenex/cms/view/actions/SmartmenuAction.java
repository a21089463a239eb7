/*
 * Drives the smart-menu configuration page and keeps the menu being edited in the session under
 * "editingmenu" between requests. A request with "mode" first copies the submitted form into that
 * menu. Then "add" appends one default entry to each of six parallel per-level lists, or "del"
 * removes one index from all six; both return to the config page. "save" and "cancel" drop the
 * editing attributes and move on. Any other request loads a menu (new, from the engine, from the
 * session or from the cancel copy) and stores it as both "editingmenu" and "module".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.smartmenu.SmartMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SmartmenuAction extends Action {

	public SmartmenuAction() {
	}

	public net.fenlenex.cms.view.controller.Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Engine logic = Engine.getInstance();
		BundleCache bc = new BundleCache();
		User user = (User) request.getSession().getAttribute("user");
		// Expects a logged-in User in the session, since its language is read right away.
		Locale locale = new Locale(user.getLanguage(), "");
		HttpSession session = request.getSession();

		if (request.getParameter("mode") != null) {
			String mode = request.getParameter("mode");
			SmartMenu oldMenu = (SmartMenu) session.getAttribute("editingmenu");
			// The form values are applied before the lists change, so edits typed on the page are
			// kept when a level is added or removed. This needs "editingmenu" to be set by an
			// earlier request.
			oldMenu.setConfiguration(request.getParameterMap());
			ArrayList<String> al = new ArrayList<String>(0);

			if (mode.equals("add")) {

				String text = "";

				text = "<tr><td>----------------<br></td></tr>";
				// The six lists hold one entry per menu level at the same index, and each branch
				// changes all six so their sizes stay equal. With two levels, every list has size
				// 2; after "add" each has size 3, and the new level is index 2.
				al = (ArrayList<String>) oldMenu.getBeginLevelBlockStyle();
				al.add(text);
				oldMenu.setBeginLevelBlockStyle(al);

				text = "<tr><td>----------------<br></td></tr>";
				al = (ArrayList<String>) oldMenu.getEndLevelBlockStyle();
				al.add(text);
				oldMenu.setEndLevelBlockStyle(al);

				text = "<tr><td><a style=\"color:red\" href=\"<link/>\"><item/></a></td></tr>";
				al = (ArrayList<String>) oldMenu.getSelectedItemStyle();
				al.add(text);
				oldMenu.setSelectedItemStyle(al);

				text = "<tr><td><a href=\"<link/>\"><item/></a></td></tr>";
				al = (ArrayList<String>) oldMenu.getNoSelectedItemStyle();
				al.add(text);
				oldMenu.setNoSelectedItemStyle(al);

				text = "<tr><td><span style=\"color:red\"><item/></span></td></tr>";
				al = (ArrayList<String>) oldMenu.getSelectedItemStyleNoLink();
				al.add(text);
				oldMenu.setSelectedItemStyleNoLink(al);

				// The view-index flag is kept per level as the string "false" or "true", not as a
				// boolean.
				text = "false";
				al = (ArrayList<String>) oldMenu.isViewIndexPage();
				al.add(text);
				oldMenu.setViewIndexPage(al);

				session.setAttribute("editingmenu", oldMenu);
				return new Forward("/jsp/smartmenuconfig.jsp");

			}
			if (mode.equals("del")) {

				// A "del" without "current", or a "mode" other than "add" or "del", does not
				// return here and falls through to the save, cancel and load steps below.
				if (request.getParameter("current") != null) {
					String current = request.getParameter("current");
					int i = 0;
					try {
						// A non-numeric or out-of-range index throws, and the catch returns to the
						// config page without storing the menu again.
						i = Integer.parseInt(current);
						al = (ArrayList<String>) oldMenu.getBeginLevelBlockStyle();
						al.remove(i);
						oldMenu.setBeginLevelBlockStyle(al);

						al = (ArrayList<String>) oldMenu.getEndLevelBlockStyle();
						al.remove(i);
						oldMenu.setEndLevelBlockStyle(al);

						al = (ArrayList<String>) oldMenu.getSelectedItemStyle();
						al.remove(i);
						oldMenu.setSelectedItemStyle(al);

						al = (ArrayList<String>) oldMenu.getNoSelectedItemStyle();
						al.remove(i);
						oldMenu.setNoSelectedItemStyle(al);

						al = (ArrayList<String>) oldMenu.getSelectedItemStyleNoLink();
						al.remove(i);
						oldMenu.setSelectedItemStyleNoLink(al);

						al = (ArrayList<String>) oldMenu.isViewIndexPage();
						al.remove(i);
						oldMenu.setViewIndexPage(al);
					} catch (Exception e) {
						return new Forward("/jsp/smartmenuconfig.jsp");
					}
					session.setAttribute("editingmenu", oldMenu);
					return new Forward("/jsp/smartmenuconfig.jsp");
				}
			}
		}

		if (request.getParameter("save") != null) {
			session.removeAttribute("editingmenu");
			session.removeAttribute("editingmenuforcancel");
			// The random number makes each forwarded save URL different.
			return new Forward("/jsp/savemoduleconfiguration.do?r=" + (Math.random()));
		}

		if (request.getParameter("cancel") != null) {
			session.removeAttribute("editingmenu");
			session.removeAttribute("editingmenuforcancel");
			return new Forward("/jsp/modules.do");
		}

		session.setAttribute("submenu", "attrmenu");
		session.removeAttribute("module");

		SmartMenu sm = null;

		String mid = request.getParameter("mid");
		logic = Engine.getInstance();
		if (mid != null) {
			try {
				// A mid of "0" starts a new, empty menu. Any other value is parsed as a long id,
				// and a parse or lookup failure is only logged, leaving sm null.
				if (mid.equals("0")) {
					sm = new SmartMenu();
				} else if (request.getParameter("fromedit") == null) {
					sm = (SmartMenu) logic.getModule(Long.parseLong(mid), user.getSiteId());
				}
			} catch (Exception e) {
				Log2.logError(getClass(), e);
			}
		}

		// These checks run after the mid lookup, so "fromedit" replaces that result and
		// "cancelresource" replaces both.
		if (request.getParameter("fromedit") != null) {
			sm = (SmartMenu) session.getAttribute("editingmenu");

		}

		if (request.getParameter("cancelresource") != null) {
			sm = (SmartMenu) session.getAttribute("editingmenuforcancel");
		}

		session.setAttribute("editingmenu", sm);
		session.setAttribute("module", sm);

		return new Forward("/jsp/smartmenuconfig.jsp");
	}

}
