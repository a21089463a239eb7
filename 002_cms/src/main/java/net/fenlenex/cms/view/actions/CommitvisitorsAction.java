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
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Writes changes to editting visitor in memory, stores them through the logic
 * and returns forward name dependency to required views.
 */
public class CommitvisitorsAction extends Action {
	

	Engine visitorLogic = Engine.getInstance();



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
		String login = httpServletRequest.getParameter("login");
		String passwd = httpServletRequest.getParameter("passwd");
		String firstname = httpServletRequest.getParameter("firstname");
		String middlename = httpServletRequest.getParameter("middlename");
		String lastname = httpServletRequest.getParameter("lastname");
		String gender = httpServletRequest.getParameter("gender");
		String email = httpServletRequest.getParameter("email");
		boolean enabled = httpServletRequest.getParameter("enabled") == null ? false : true;		
		Visitor editinguser = (Visitor) session.getAttribute("editinguser");


		//gid=0 when creating and gid!=0 when editting.
		long authorId = new Long(gid).longValue();
		editinguser.setId(authorId);
		editinguser.setLogin(login);
		editinguser.setPassword(passwd);
		editinguser.setFirstName(NameSanitizer.sanitize(firstname));
		editinguser.setMiddleName(NameSanitizer.sanitize(middlename));
		editinguser.setLastName(NameSanitizer.sanitize(lastname));
		editinguser.setSex(new Integer(gender));
		editinguser.setEmail(email);
		editinguser.setEnabled(enabled);
		editinguser.setSiteId(user.getSiteId());
		
		//Update DB
		try {
			if (authorId == 0) {
				visitorLogic.createVisitor(editinguser);
				
				//Log activity
				EventLog.queueLoggerEvent(33, user,
											new String[] {editinguser.getFirstName(),
															editinguser.getLastName(),
																editinguser.getLogin()});
				
			} else {
				visitorLogic.updateVisitor(editinguser);
				
				//Log activity
				EventLog.queueLoggerEvent(80, user,
											new String[] {editinguser.getFirstName(),
															editinguser.getLastName(),
																editinguser.getLogin()});
			}
		} catch (ValidationException e) {
			String title = bundleCache.getString(locale, "errorbox.error_title");
			String message = bundleCache.getString(locale, "errors.guestexists");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			session.setAttribute("editinguser", editinguser);
			return new Forward("/jsp/editvisitors.do");
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
			String errmsg = bundleCache.getString(user.getLocale(),
													"errors.databaseexception");
			return new ErrorForward(httpServletRequest, errmsg, "/jsp/visitors.do");			
		}
		
		//Reset session attributes
		session.removeAttribute("editinguser");

		return new Forward("/visitors.do");
	}

}
