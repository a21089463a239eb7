/*
 * Prepares the visitors group attribute form. A "gid" other than null or "0" loads that group for
 * the user's site into session "editinggroup". Otherwise a group named "newGroup" with the user's
 * site id is offered. A missing group returns to the group list with a session hint, and a
 * database error returns there through an error forward. On success, the submenu becomes
 * "editgroup" and control goes to the group attribute page.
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
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This action called when group options is visited
 * from paths "gid".
 *
 */
public class EditvisitorsgroupsAction extends Action{

	/**
	 * This is set in the constructor, although perform looks the Engine up again through
	 * getInstance.
	 */
	Engine logicManager;

	public EditvisitorsgroupsAction(){
		super();
		logicManager = Engine.getInstance();
	}

	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{
		VisitorsGroup group;
		HttpSession session = req.getSession();

		User user = (User)session.getAttribute("user");
		BundleCache bundleCache = new BundleCache();

		long group_id;

		// A default group is built on every call. It survives only when gid is not a real id, and
		// in the edit branch the lookup result replaces it.
		group = new VisitorsGroup("newGroup");
		group.setSiteId(user.getSiteId());

		// Get the group id or null if adding new one
		String guestID = req.getParameter("gid");

		Locale locale = user.getLocale();

		// Single group edit
		if (guestID!=null && !guestID.equals("0")){

			String targetCaption;
			// A non-numeric gid throws NumberFormatException here, outside the try block.
			group_id = Long.parseLong(guestID);
			try{
				// A null result means the group does not exist for this site, and the method
				// returns before the null group is used.
				if ((group = Engine.getInstance().getVisitorsGroup(group_id,user.getSiteId()))==null){
					String errorCode = 	bundleCache.getString(locale,"errorbox.warning_title");
					String errorDescription = 	bundleCache.getString(locale,"errors.entitynotfoundexception");;
					session.setAttribute("hint",new ErrorBoxBean(errorCode,errorDescription));
					return new Forward("/jsp/visitorsgroups.do");
				}
			}
			catch (DatabaseException dbExcept){
				Log2.logError(this.getClass(),dbExcept);
				String critical_error = bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new net.fenlenex.cms.view.controller.ErrorForward(req,critical_error,"/jsp/visitorsgroups.do");
			}

			// Load format BundleCache string
			targetCaption = bundleCache.getString(locale,"navigation.groupattr");
			// Specific group edit
			session.setAttribute("editinggroup",group);
			// Set request attributes
			req.setAttribute("heading",targetCaption);

		} else { // New group

			String targetCaption = bundleCache.getString(locale,"navigation.newgroupattr");
			req.setAttribute("heading",targetCaption);
			// This one make a chance for keeping changes
			// on various data entity frorms of "visitor"
			if (guestID==null){
				session.setAttribute("editinggroup",group);
			}
		}
		// Set session attributes
		session.setAttribute("submenu","editgroup");
		// Forward
		return new Forward("/jsp/visitorsgroup_attr.jsp");
	}
}
