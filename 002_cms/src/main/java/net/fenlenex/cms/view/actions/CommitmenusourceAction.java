/*
 * Replaces the source list of the main-menu module with the entities chosen in the "did"
 * parameters, each looked up for the user's site. The list is first set on the module under the
 * session key "module" and then copied onto the module under "editingmenu", which is stored back
 * under that key. The request then returns to the menu page with fromedit=true. A
 * DatabaseException ends in an error forward; a CacheException is only logged, and the menu page
 * is shown.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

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
import net.fenlenex.cms.modules.menu.MenuMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Adds sources (sections) to main menu.
 */
public class CommitmenusourceAction extends Action {

	@Override
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Engine engine = Engine.getInstance();
		EntityFormHandler formHandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		Locale locale = user.getLocale();

		try {
			MenuMain module = (MenuMain) session.getAttribute("module");
			String errorMessage = null;
			Vector temp = new Vector();
			String[] did = request.getParameterValues("did");
			if (did != null) {
				for (int i = 0; i < did.length; i++) {
					// Every id is added without a section check, and a non-numeric id throws
					// NumberFormatException, which none of the catch clauses below handles, so it
					// leaves perform.
					temp.add(engine.getEntity(Long.parseLong(did[i]), user.getSiteId()));
				}
			}
			// With no "did" values the module gets an empty list.
			module.setSource(temp);

			if (errorMessage != null) {
				request.setAttribute("errormsg", new ErrorMsgBean(errorMessage));
				MenuMain oldModule = (MenuMain) session.getAttribute("editingmenu");
				oldModule.setSource(module.getSource());
				session.setAttribute("editingmenu", module);
				return new Forward("/jsp/menu.do?fromedit=true");
			} else {
				// The editing module keeps its own object; only its source list is taken from the
				// module above.
				MenuMain oldModule = (MenuMain) session.getAttribute("editingmenu");
				oldModule.setSource(module.getSource());
				session.setAttribute("editingmenu", oldModule);
			}
		} catch (DatabaseException ex) {
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"));
		} catch (CacheException ex) {
			// A CacheException is thrown during a lookup, before any setSource call, so neither
			// module's sources change.
			Log2.logError(this.getClass(), ex);
		}

		return new Forward("/jsp/menu.do?fromedit=true");
	}
}
