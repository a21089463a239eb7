/*
 * Prepares the visitor attribute form. A "gid" other than null or "0" loads that visitor for the
 * user's site into session "editinguser" under an edit heading; any other value shows the
 * new-guest heading. A missing visitor sends a warning hint back to the visitor list. A database
 * error yields an error forward to the groups list.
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
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditvisitorsAction extends Action{

	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{
		Visitor visitor;
		HttpSession session = req.getSession();

		User user = (User)session.getAttribute("user");
		// This is set before any branch, so every path, including the early returns, leaves
		// submenu as "newguest".
		session.setAttribute("submenu","newguest");
		BundleCache bundleCache = new BundleCache();

		String guestID = req.getParameter("gid");
		Locale locale = user.getLocale();
		long group_id;

		// Single guest view or edit
		if (guestID!=null && !guestID.equals("0")){

			String groupSelected = null;
			// A non-numeric gid throws NumberFormatException here, outside the try block.
			group_id = Long.parseLong(guestID);

			// If such visitor exists
			try{
				if ((visitor = Engine.getInstance().getVisitor(group_id,user.getSiteId()))==null){
					String errorCode = 	bundleCache.getString(locale,"errorbox.warning_title");
					String errorDescription = 	bundleCache.getString(locale,"errors.entitynotfoundexception");;
					session.setAttribute("hint",new ErrorBoxBean(errorCode,errorDescription));
					return new Forward("/jsp/visitors.do");
				}
			}
			catch (DatabaseException dbExcept){
				Log2.logError(this.getClass(),dbExcept);
				String critical_error = bundleCache.getString(user.getLocale(),"errors.databaseexception");
				// A database error returns to the visitors groups list, not to the visitor list
				// used when no visitor is found.
				return new net.fenlenex.cms.view.controller.ErrorForward(req,critical_error,"/jsp/visitorsgroups.do");
			}

			// Load format BundleCache string
			String targetCaption = bundleCache.getString(locale,"navigation.guestoptions");
			// Set request attributes
			req.setAttribute("heading",targetCaption);
			// Specific visitor edit
			session.setAttribute("editinguser",visitor);

		} else { // New guest

			// Load format BundleCache string
			String targetCaption = bundleCache.getString(locale,"navigation.newguestoptions");
			req.setAttribute("heading",targetCaption);
			// This one make a chance for keeping changes
			// on various data entity forms of "visitor"
			if (guestID==null){
				session.setAttribute("editinguser", new Visitor());
			}
		}
		
		return new Forward("/jsp/visitors_attr.jsp");
	}

}
