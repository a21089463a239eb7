/*
 * Loads the user named by the "uid" parameter, rebuilds that user's permissions from checkbox
 * parameters and saves the result. Only the permissions that the logged-in officer may grant, as
 * returned by describeAllowedPermissions, are set, each from whether an "e" or "d" parameter with
 * its numeric value is present. After the save the edited user's id is removed from the session
 * listener's list, the user is unlocked, and module and logger events with code 26 are queued.
 * Success goes to the users list; errors end in an error forward or in a hint box plus the return
 * action.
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
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Updates the permissions of a user from the submitted form.
 */

public class ChangeuserrightsAction extends Action {

	/**
	 * Engine instance.
	 */
	Engine logic = Engine.getInstance();

	@Override
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		HttpSession session = request.getSession();
		// "officer" is the logged-in user who makes the change; "user" below is the one being
		// edited.
		User officer = (User) session.getAttribute("user");
		Locale locale = officer.getLocale();

		String userId = request.getParameter("uid");
		User user = null;
		try {
			// A missing or non-numeric uid makes new Long throw NumberFormatException, which
			// becomes an error page with the exception message.
			user = this.logic.getUser(new Long(userId).longValue());
		} catch (DatabaseException de) {
			BundleCache cache = new BundleCache();
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"));
		} catch (NumberFormatException nfe) {
			return new ErrorForward(request, nfe.getMessage());
		} catch (CacheException ce) {
			BundleCache cache = new BundleCache();
			String msg = cache.getString(locale, "errorbox.warning_title");
			String value = cache.getString(locale, "errors.entitynotfoundexception");
			session.setAttribute("hint", new ErrorBoxBean(msg, value));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		PermissionDescriptor[] descriptors = this.logic.describeAllowedPermissions(officer);
		for (int i = 0; i < descriptors.length; i++) {
			long permission = descriptors[i].getPermissions();
			String perm = new Long(permission).toString();
			boolean edit = false;
			boolean del = false;
			// The parameter names join a prefix with the decimal permission value: for a
			// permission of 4 the checkboxes "e4" and "d4" set edit and delete, and an absent
			// parameter passes false.
			if (request.getParameter("e" + perm) != null) {
				edit = true;
			}
			if (request.getParameter("d" + perm) != null) {
				del = true;
			}
			// Permissions outside the officer's allowed set never reach setAllowDeny, so this loop
			// leaves them as they were.
			user.getPermission().setAllowDeny(permission, edit, del);
		}

		try {
			this.logic.updateUser(user, session.getId());
			ActiveSessionListener userListener = (ActiveSessionListener) session.getAttribute("userlistener");
			// Removes the edited user's id, boxed as a Long, from the list held by the session's
			// listener.
			userListener.getList().remove(new Long(user.getId()));
			this.logic.unlockEntity(user, session.getId());
			// The site is looked up with the officer's site id as both arguments; its language
			// goes into the module event.
			Site site = (Site) this.logic.getEntity(officer.getSiteId(), officer.getSiteId());
			EventLog.queueModuleEvent(26, officer.getSiteId(), user.getId(), officer.getId(), servlet
					.getServletContext().getRealPath(""), site.getLanguage());
			String[] names = { user.getFirstName(), user.getLastName(), user.getLogin() };
			EventLog.queueLoggerEvent(26, officer, names);
		} catch (DatabaseException de) {
			BundleCache cache = new BundleCache();
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"));
		} catch (ResourceStoreException ex) {
			BundleCache cache = new BundleCache();
			String msg = cache.getString(locale, "errorbox.warning_title");
			String value = cache.getString(locale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(msg, value));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (ValidationException ex) {
			BundleCache cache = new BundleCache();
			String msg = cache.getString(locale, "errorbox.warning_title");
			String value = cache.getString(locale, "errors.userwithloginexists");
			session.setAttribute("hint", new ErrorBoxBean(msg, value));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (Exception ex) {
			BundleCache cache = new BundleCache();
			String msg = cache.getString(locale, "errorbox.warning_title");
			String value = cache.getString(locale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(msg, value));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		return new Forward("/jsp/users.do");
	}
}
