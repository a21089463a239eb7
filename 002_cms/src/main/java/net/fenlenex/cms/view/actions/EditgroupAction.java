/*
 * Drives a two-step edit of a group. A request without mark=main prepares the form: it either
 * builds a new Group (only when "create" is present) or loads the one named by "gid". It stores
 * that group as "editinggroup", sets "submenu" to "attrgroup" and shows the edit page. A request
 * with mark=main takes the group from the session and validates it with EntityFormHandler. It then
 * either creates the group (id 0) or releases the lock and updates it, and queues a module event
 * and a logger event. After a successful save "editinggroup" is removed and the groups list is
 * shown.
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
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class EditgroupAction extends Action {

	Engine groupManager = Engine.getInstance();
	
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		EntityFormHandler entityHandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		HttpSession session = request.getSession();
		Group group;
		String gid = request.getParameter("gid");
		User user = (User)session.getAttribute("user");
		Locale l = user.getLocale();
		long sid = user.getSiteId();
		String mark = null;
		// The parameter is read and tested in one step. Any value other than "main", or no value,
		// leads to the preparing branch.
		if ((mark = request.getParameter("mark")) != null && mark.equals("main")) {
			// The group must have been put in the session by an earlier preparing request.
			group = (Group)session.getAttribute("editinggroup");
			String error = null;
			try {
				// validateGroup returns an error message, or null when the form is valid.
				error = entityHandler.validateGroup(request, user, group, l);
			} catch (DatabaseException dbe) {
				return new ErrorForward(request, cache.getString(l, "errors.databaseexception"));
			}
			// If validation fails, the form is shown again with the message. "editinggroup" stays
			// in the session so it can be resubmitted.
			if (error != null) {
				request.setAttribute("errormsg", new ErrorMsgBean(error));
				request.setAttribute("heading", cache.getString(l, "navigation.groupattr"));
				return new Forward("/jsp/groupedit.jsp");
			}
			try {
				// An id of 0 is the test for a group that has not been stored yet, so it is
				// created instead of updated.
				if (group.getId() == 0) {
				
					net.fenlenex.cms.kernel.Entity e = groupManager.createGroup(group, sid);
					Site rs = (Site)groupManager.getEntity(sid, sid);
					EventLog.queueModuleEvent(32, sid, e.getId(), user.getId(), servlet.getServletContext().getRealPath(""), rs.getLanguage());
					// The logger event uses the name from the entity returned by createGroup.
					EventLog.queueLoggerEvent(32, user, new String[] { e.getName() });
					
				} else {
					
					Site rs = (Site)groupManager.getEntity(sid, sid);
					// For an existing group the lock is released and the id dropped from the
					// listener's list before updateGroup, as in the other group actions.
					groupManager.unlockEntity(group, session.getId());
					ActiveSessionListener listener = (ActiveSessionListener)session.getAttribute("userlistener");
					listener.getList().remove(new Long(group.getId()));
					groupManager.updateGroup(group, sid, session.getId());
					EventLog.queueModuleEvent(11, sid, group.getId(), user.getId(), servlet.getServletContext().getRealPath(""), rs.getLanguage());
					EventLog.queueLoggerEvent(11, user, new String[] { group.getName() });
					
				}
	
			} catch (GenericException e) {
				// Any GenericException from create or update is reported with the
				// "errors.groupwithnamexists" message.
				return new ErrorForward(request, cache.getString(l, "errors.groupwithnamexists"));
			} catch (DatabaseException dbe) {
				return new ErrorForward(request, cache.getString(l, "errors.databaseexception"));
			} catch (CacheException ce) {
				Log2.logError(getClass(), ce);
				return new ErrorForward(request, cache.getString(l, "errors.logicexception"));
			} catch (ResourceStoreException srse) {
				ErrorBoxBean heading = new ErrorBoxBean(cache.getString(l, "errorbox.warning_title"), cache.getString(l, "errors.logicexception"));
				session.setAttribute("hint", heading);
				return new Forward(session.getAttribute("returnaction").toString());
			}
			// "editinggroup" is removed only on success; every failure above leaves it in the
			// session.
			session.removeAttribute("editinggroup");
				return new Forward("/jsp/groups.do");	
					
		} else {
			
			if (gid == null) {
				// vytvara sa nova skupina		
				if (request.getParameter("create") == null) {
					// Without "gid" or "create" there is nothing to edit, so the user goes back to
					// the groups list.
					return new Forward("/jsp/groups.do");
				}
				// The new group is built from the current user's id and the literal "newgroup".
				group = new Group(user.getId(), "newgroup");
				request.setAttribute("heading", cache.getString(l, "navigation.newgroupattr"));
			
				
			} else {
				
				try {		
					// A non-numeric "gid" throws inside this try. Like any lookup failure, it
					// becomes an error page showing the exception's message.
					group = groupManager.getGroup(new Long(gid).longValue(), sid);
					request.setAttribute("heading", cache.getString(l, "navigation.groupattr"));
				} catch (Exception e) {
					return new ErrorForward(request, e.getMessage());
				}
			}
			// The group stored here is what the later mark=main request reads and saves.
			session.setAttribute("editinggroup", group);
			session.setAttribute("submenu", "attrgroup");
			return new Forward("/jsp/groupedit.jsp");
		}
	}
}
