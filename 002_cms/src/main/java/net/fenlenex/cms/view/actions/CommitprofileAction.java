/*
 * Saves the profile form for the user stored in the session under "user". It clears the cached
 * module lists from the session, validates the form through EntityFormHandler, and copies the
 * skin, editor, workspace and menu choices onto that User object. It then saves the user through
 * Engine and queues log events. A validation failure sends the user back to the profile page
 * before anything is saved. Errors from saving become a hint box, an error forward or a warning;
 * two of these return to the session's "returnaction" target. The User is changed in place before
 * it is saved, so the session copy holds the new values even when saving throws.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.beans.EventFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class CommitprofileAction extends Action {

	Engine logic = Engine.getInstance();

	/** resources */
	BundleCache bundleCache = new BundleCache();

	/**
	 * Requires a User in the session. The locale is read here, before any change, so every error
	 * text uses the language the user had when the request arrived.
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		EntityFormHandler handler = new EntityFormHandler();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		Locale locale = user.getLocale();

		// reset editable modules list
		session.removeAttribute("modulelist");
		session.removeAttribute("typelist");
		session.removeAttribute("tableOfModules");

		String argument = null;
		// read model from request
		String errorMessage = handler.validateUserForm(request, user, locale);
		if (errorMessage != null) {
			request
					.setAttribute("errormsg", new ErrorMsgBean(new StringBuffer(
							errorMessage).append("<br>").toString()));
			return (new Forward("/jsp/profile.do"));
		} else {
			user.setSkin(request.getParameter("skin"));
			String editor = request.getParameter("editor");
			// An absent editor or layerPosition parameter leaves the stored value unchanged. A
			// present one must parse as an int.
			if (editor != null)
				user.setEditor(Integer.parseInt(editor));
			String startWorkspace = request.getParameter("layerPosition");
			if (startWorkspace != null)
				user.setLayerPosition(Integer.parseInt(startWorkspace));
			String startMenu = request.getParameter("bookmarkList1");
			// The submenu is only read once the menu parses. Example: bookmarkList1="3" with
			// bookmarkList2 absent or "x" gives menu 3 and submenu -1. If bookmarkList1 is
			// non-numeric, the outer catch swallows the error and both values keep their old
			// settings.
			if (startMenu != null) {
				try {
					user.setActivMenu(Integer.parseInt(startMenu));
					startMenu = request.getParameter("bookmarkList2");
					if (startMenu != null) {
						try {

							user.setActivSubMenu(Integer.parseInt(startMenu));
						} catch (Exception e) {
							user.setActivSubMenu(-1);
						}
					} else {
						user.setActivSubMenu(-1);
					}
				} catch (Exception e) {
				}
			}
		}
		try {
			logic.updateUser(user, session.getId());
			// For permission states 1 and 2, an event filter bean already in the session is moved
			// to the user's locale as it stands after the update.
			int superlevel = user.getPermission().getState();
			if (superlevel == 1
					|| superlevel == 2) {
				EventFilterBean filterBean = (EventFilterBean) session
						.getAttribute("eventfilter");
				Locale lnew = user.getLocale();
				if (filterBean != null) {
					if (!filterBean.getLocale().equals(lnew)) {
						filterBean.setLocale(lnew);
					}
				}
			}
			// Logger event 16 is queued for every successful save. Users bound to a site (siteId >
			// 0) also get a module event that carries that site's language and the webapp's real
			// path.
			EventLog
					.queueLoggerEvent(16,
							user, null);
			if (user.getSiteId() > 0) {
				Site site = logic.getSite(user.getSiteId());
				EventLog.queueModuleEvent(16,
						user.getSiteId(), 0, user.getId(), servlet
								.getServletContext().getRealPath(""), site
								.getLanguage());
			}

		} catch (ResourceStoreException e) {
			// The session must hold "returnaction", because its toString() gives the forward
			// target. The same holds for the database branch below.
			String title = bundleCache.getString(locale,
					"errorbox.warning_title");
			String message = bundleCache.getString(locale,
					"errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			return (new Forward(session.getAttribute("returnaction").toString()));
		} catch (DatabaseException de) {
			return (new ErrorForward(request, bundleCache.getString(locale,
					"errors.databaseexception"), session.getAttribute(
					"returnaction").toString()));
		} catch (ValidationException va) {
			// The validation message from the store is shown as-is in a warning hint, and the user
			// returns to the profile page.
			String title = bundleCache.getString(locale,
					"errorbox.warning_title");
			session.setAttribute("hint", new ErrorBoxBean(title, va
					.getMessage()));
			return (new Forward("/jsp/profile.do"));
		}
		return (new Forward("/jsp/profile.do"));
	}
}
