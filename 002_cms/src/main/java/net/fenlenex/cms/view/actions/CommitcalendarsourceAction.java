/*
 * Replaces the source list of the calendar module held in the session as "editingmenu" with the
 * sections chosen in the "did" parameters. Each id is looked up for the user's site and kept only
 * if the entity is a section; other entities and ids that fail to parse or load are left out. If a
 * database or cache lookup failed, an error message is set and the module is removed from the
 * session; otherwise it moves from "editingmenu" to "module". Both outcomes forward to the
 * calendar page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.calendar.Calendar;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Adds sources (sections) to the edited calendar.
 *
 */
public class CommitcalendarsourceAction extends Action {

	/**
	 * Logic reference.
	 */
	Engine logic = Engine.getInstance();

	@Override
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		EntityFormHandler formHandler = new EntityFormHandler();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		user.getLocale();

		try {
			Calendar module = (Calendar) session.getAttribute("editingmenu");
			String errorMessage = null;
			ArrayList temp = new ArrayList();
			// With no "did" values the module gets an empty source list.
			String[] sources = request.getParameterValues("did");
			if (sources != null) {
				for (int i = 0; i < sources.length; i++) {
					try {
						// The entity is fetched twice, once for the section check and once to add
						// it.
						if (this.logic.getEntity(Long.parseLong(sources[i]), user.getSiteId()).isSection()) {
							temp.add(this.logic.getEntity(Long.parseLong(sources[i]), user.getSiteId()));
						}
					} catch (DatabaseException | CacheException lookupEx) {
						Log2.logError(this.getClass(), lookupEx);
						errorMessage = "Could not load the selected sources.";
					} catch (Exception nfex) {// we do not care about this exceptions

					}
				}
			}
			// The list is set before the error check, so the module holds the sections that did
			// load even when an error is reported.
			module.setSource(temp);

			if (errorMessage != null) {
				request.setAttribute("errormsg", new ErrorMsgBean(errorMessage));
				Calendar oldModule = (Calendar) session.getAttribute("editingmenu");
				session.removeAttribute("editingmenu");

				return new Forward("/jsp/calendar.jsp");
			} else {
				// On success the module moves from the editing key to "module".
				session.removeAttribute("editingmenu");
				session.setAttribute("module", module);
			}
		} catch (Exception ex) {
			// Any other failure, such as no calendar in the session, is only logged, and the
			// calendar page is still shown.
			Log2.logError(this.getClass(), ex);
		}

		return new Forward("/jsp/calendar.jsp");
	}
}
