/*
 * Saves a new set of group memberships for one user. It reads the user id and the selected group
 * ids from the request, loads the user, clears every current group and adds the posted ones, then
 * saves the user, unlocks it and logs the change. Each failure becomes either an error page, or a
 * hint box stored in the session under "hint" with a forward to the session's "returnaction". The
 * back page passes through isPageInJspFolder before it is used to build the final /jsp/ forward.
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
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * <p>Name: ChangemembershipAction</p>
 * <p>Description: This class processes membership changes</p>
 */
public class ChangemembershipAction extends Action
{
	/**
	 * Engine obtained from Engine.getInstance() when the action is built; every request through
	 * this instance uses it.
	 */
	Engine logic;

	public ChangemembershipAction()
	{
		this.logic = Engine.getInstance();
	}

	/**
	 * Synchronized on the action instance, so concurrent requests through the same instance run
	 * one at a time.
	 */
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		String backPage;
		BundleCache cache = new BundleCache();
		// ## Get web-objects
		HttpSession session = request.getSession();
		User editor = (User) session.getAttribute("user");
		Locale currentLocale = editor.getLocale();
		// getting form fields
		String uid = request.getParameter("uid");
		String groupsIn[] = request.getParameterValues("groupsin");
		backPage = request.getParameter("back");
		// A back page that is missing or fails the folder check falls back to visitors.do, so the
		// final forward always stays under /jsp/.
		if (backPage == null || !isPageInJspFolder(backPage)) {
			backPage = "visitors.do";
		}
		// A form with no boxes ticked sends no groupsin values; the empty array makes the add loop
		// run zero times, so the user ends with no groups.
		if (groupsIn == null) {
			groupsIn = new String[0];
		}
		User user = null;
		// get user by its id
		try {
			// A missing or non-numeric uid makes the Long constructor throw NumberFormatException,
			// which goes to the generic error page with its message.
			user = logic.getUser(new Long(uid).longValue());
		} catch (DatabaseException e) {
			return new ErrorForward(request, cache.getString(currentLocale, "errors.databaseexception"));
		} catch (CacheException e) {
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			String errStr = cache.getString(currentLocale, "errors.entitynotfoundexception");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (NumberFormatException e) {
			return new ErrorForward(request, e.getMessage());
		}
		// cleaning group memberships
		long[] groups = user.getGroups();
		// Memberships are cleared first, so the posted list replaces them instead of being merged
		// into them.
		for (int i = 0; i < groups.length; i++) {
			user.removeGroup(groups[i]);
		}
		// assigning the new group memberships
		try {
			// If any posted id is not a number, the method returns before updateUser, so the
			// memberships changed on the user object here are not saved by this call.
			for (int i = 0; i < groupsIn.length; i++) {
				user.addGroup(new Long(groupsIn[i]));
			}
		} catch (NumberFormatException e) {
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, e.getMessage()));
			return new Forward(session.getAttribute("returnaction").toString());
		}
		// actual saving of updated user
		try {
			// The user is saved before the unlock. Its id is then dropped from the session
			// listener's list, and the lock held under this session id is released.
			logic.updateUser(user, session.getId());
			((ActiveSessionListener) session.getAttribute("userlistener"))
					.getList().remove(new Long(user.getId()));
			logic.unlockEntity(user, session.getId());

			// ## Build events table
			Site site = logic.getSite(editor.getSiteId());
			// Event code 27 is used for both the module event and the logger event of this change.
			// The module event also gets the site's language and the web application's real path.
			EventLog.queueModuleEvent(27, editor.getSiteId(), user.getId(), editor.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
			// log action
			String grs = groupNames(user.getGroups(), site.getId());
			// success is 1 when at least one group name was resolved and -1 when the name string
			// is empty; a user left with no groups, for example, gives -1.
			Integer success = grs.length() > 0 ? new Integer(1) : new Integer(-1);
			EventLog.queueLoggerEvent(27, editor, new Object[]{user.getFirstName(), user.getLastName(), success, grs, user.getLogin()});
			// ## Return to processing jsp
			return new Forward("/jsp/" + backPage);
		} catch (DatabaseException e) {
			return new ErrorForward(request, cache.getString(currentLocale, "errors.databaseexception"),
					session.getAttribute("returnaction").toString());
		} catch (ResourceStoreException e) {
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			String errStr = cache.getString(currentLocale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (ValidationException e) {
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			String errStr = e.getMessage();
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
			return new Forward(session.getAttribute("returnaction").toString());
		}
	}

	/**
	 * Accepts a back page only if its path, taken before any '?', has no backslash or percent sign
	 * and no segment equal to "..", ignoring a segment's ';' parameters. For example,
	 * "a/..;x/b.jsp" splits into "a", "..;x" and "b.jsp"; the middle one cuts down to "..", so the
	 * result is false. "visitors.do?x=../y" passes because the query is dropped first.
	 */
	private static boolean isPageInJspFolder(String page)
	{
		int query = page.indexOf('?');
		String path = query >= 0 ? page.substring(0, query) : page;
		if (path.indexOf('\\') >= 0 || path.indexOf('%') >= 0)
			return false;
		String[] segments = path.split("/");
		for (int i = 0; i < segments.length; i++)
		{
			String segment = segments[i];
			int param = segment.indexOf(';');
			if (param >= 0)
				segment = segment.substring(0, param);
			if (segment.equals(".."))
				return false;
		}
		return true;
	}

	/**
	 * Builds a comma-separated list of the names of the given groups in the given site, for the
	 * log entry; a group whose lookup throws CacheException or DatabaseException is left out. Each
	 * group but the last is followed by ", " inside the loop, and the last is appended alone after
	 * it, so three groups give "A, B, C".
	 */
	private String groupNames(long[] groups, long siteId)
	{
		// Returning at once on an empty array keeps the final lookup from reading index 0 of an
		// empty array.
		if (groups.length == 0)
			return "";
		StringBuffer buffer = new StringBuffer();
		int i;
		for (i = 0; i < groups.length - 1; i++)
		{
			try
			{
				buffer.append(logic.getGroup(groups[i], siteId).getName());
				buffer.append(", ");
			}
			catch (CacheException ignore)
			{
			}
			catch (DatabaseException ignore)
			{
			}
		}
		try
		{
			buffer.append(logic.getGroup(groups[i], siteId).getName());
		}
		catch (CacheException ignore)
		{}
		catch (DatabaseException ignore)
		{}
		return buffer.toString();
	}
}
