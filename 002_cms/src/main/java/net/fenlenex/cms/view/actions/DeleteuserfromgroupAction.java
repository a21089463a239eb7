/*
 * Removes one or more users from a group in the logged-in user's site. The user ids come from the
 * comma-separated "pid" parameter and the group id from "number". The group is loaded through the
 * shared Engine and each user is removed from it. The session's edit lock on the group is then
 * released and the group id is dropped from the session listener's list. After that the group is
 * saved, and a module event and a logger event are queued. Number and database errors become an
 * ErrorForward; cache and resource-store errors put a warning "hint" in the session and return to
 * "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.SessionRegistry;

public class DeleteuserfromgroupAction extends Action {

	Engine groupManager = Engine.getInstance();
	
	/**
	 * The method is synchronized on the action instance, so concurrent requests served by the same
	 * instance run one at a time.
	 */
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		Locale l = user.getLocale();
		BundleCache cache = new BundleCache();
		// ids of the users to remove from the group
		String[] d = TextUtils.splitCommas(request.getParameter("pid"));
		ServletContext context = servlet.getServletContext();
		
		SessionRegistry registry = (SessionRegistry)context.getAttribute("activesessions");
		// If "number" is absent, gid stays 0, and that 0 is also what the final redirect to the
		// users list carries.
		long gid = 0;
		// When splitCommas yields null, no group is read or changed and the request goes straight
		// to the list page.
		if (d != null) {
			try {		
				String number = request.getParameter("number");
				if (number != null) {
					gid = Long.parseLong(number);
				}
				long siteId = user.getSiteId();
				Group group = groupManager.getGroup(gid, siteId);
				for (int i = 0; i < d.length; i++) {
					// Each id is parsed inside the loop. A non-numeric id throws
					// NumberFormatException, which jumps to the catch before unlockEntity and
					// updateGroup are reached.
					group.removeUser(Long.parseLong(d[i]));
				}
				groupManager.unlockEntity(group, session.getId());
				ActiveSessionListener listener = (ActiveSessionListener)session.getAttribute("userlistener");
				// Boxing the id as a Long makes remove look for an equal element rather than treat
				// the value as a position.
				listener.getList().remove(new Long(group.getId()));
				// The session id is passed to updateGroup as well as to unlockEntity a line
				// earlier.
				groupManager.updateGroup(group, siteId, session.getId());
				
				// The site entity is looked up with siteId as both the entity id and the site id.
				// Its language is handed to the module event.
				Site rs = (Site)groupManager.getEntity(siteId, siteId);
				EventLog.queueModuleEvent(60, siteId, group.getId(), user.getId(), context.getRealPath(""), rs.getLanguage());
				EventLog.queueLoggerEvent(60, user, new String[] { user.getFirstName(), user.getLastName(), group.getName() });
			
			} catch (NumberFormatException e) {
				return new ErrorForward(request, e.getMessage());
			} catch (DatabaseException dbe) {
				return new ErrorForward(request, cache.getString(l, "errors.databaseexception"));
			} catch (net.fenlenex.cms.cache.CacheException ce) {
				// A CacheException is shown as "entity not found" on the page stored in
				// "returnaction", not as a full error page.
				ErrorBoxBean heading = new ErrorBoxBean(cache.getString(l, "errorbox.warning_title"), cache.getString(l, "errors.entitynotfoundexception"));
				session.setAttribute("hint", heading);
				return new Forward(session.getAttribute("returnaction").toString());
			} catch (ResourceStoreException srse) {
				ErrorBoxBean heading = new ErrorBoxBean(cache.getString(l, "errorbox.warning_title"), cache.getString(l, "errors.logicexception"));
				session.setAttribute("hint", heading);
				return new Forward(session.getAttribute("returnaction").toString());
			}
			
		}
		
		return new Forward("/jsp/groupuserslist.do?gid=" + gid);
	}

}
