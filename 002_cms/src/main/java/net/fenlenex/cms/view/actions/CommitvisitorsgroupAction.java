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
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Writes changes to editting group in memory, stores them through the logic
 * and returns forward name dependency to required views.
 */
public class CommitvisitorsgroupAction extends Action {


	Engine groupLogic = Engine.getInstance();



	/**
	 * Reads the parameters passed to the servlet and updates the connected entity.
	 * @param servlet a base class for all servlets in the MVC architecture.
	 * @param httpServletRequest the wrapper for the data sent to the servlet from the client.
	 * @param httpServletResponse assists the servlet in sending a response to the client.
	 * @throws java.io.IOException if an input or output error is detected when the servlet handles the
	 *         request.
	 * @throws javax.servlet.ServletException if the request could not be handled.
	 */
	public synchronized Forward perform(HttpServlet servlet,
										HttpServletRequest httpServletRequest,
										HttpServletResponse httpServletResponse)
											throws IOException, ServletException {
		BundleCache bundleCache = new BundleCache();
		HttpSession session = httpServletRequest.getSession();
		User user = (User) session.getAttribute("user");
		Locale locale = user.getLocale();
		String gid = httpServletRequest.getParameter("gid");
		String name = httpServletRequest.getParameter("name");
		String notes = httpServletRequest.getParameter("notes");
		int enabled = httpServletRequest.getParameter("enabled") == null ? 0 : 1;
		VisitorsGroup editinggroup = (VisitorsGroup) session.getAttribute("editinggroup");

		long groupId = Long.parseLong(gid);
		editinggroup.setId(groupId);
		editinggroup.setName(name);
		editinggroup.setNotes(notes);

		//Update DB
		try {
			if (groupId == 0) {
				groupLogic.createVisitorsGroup(editinggroup);

				//Log activity
				EventLog.queueLoggerEvent(32, user,
											new String[] {editinggroup.getName()});
				
			} else {
				groupLogic.updateVisitorsGroup(editinggroup);

				//Log activity
				EventLog.queueLoggerEvent(80, user,
											new String[] {editinggroup.getName()});
			}
		} catch (GenericException e) {			
			String title = bundleCache.getString(locale, "errorbox.error_title");
			String message = bundleCache.getString(locale, "errors.groupwithnamexists");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			session.setAttribute("editinggroup", editinggroup);
			return new Forward("/jsp/editvisitorsgroups.do"); //Refresh page
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
			String errmsg = bundleCache.getString(user.getLocale(),
													"errors.databaseexception");
			return new ErrorForward(httpServletRequest, errmsg, "/jsp/visitorsgroups.do");
		}
		
		//Reset session attributes
		session.removeAttribute("editinggroup");

		return new Forward("/visitorsgroups.do");
	}

}
