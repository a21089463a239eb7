/*
 * Prepares the section-attribute form /jsp/sectionattr.jsp. The section comes from the sid
 * parameter or, when sid is absent, from the session's "esection". This action itself stores
 * "esection" after a successful permission check, so later requests can omit sid. The view also
 * receives the section administrator's display name and a user list from the Engine. Lookup
 * failures mostly end in a session hint and the session's "returnaction", while a bad sid and
 * denied rights go to /jsp/sections.do.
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
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * The action-class for the EditsectionattrAction.
 */
public class EditsectionattrAction extends Action {
	/**
	 * The action-method for the EditsectionattrAction.
	 * 
	 * @param servlet
	 * @param req
	 *          the HttpServletRequest object
	 * @param res
	 *          the HttpServletResponse object
	 * @return a Forward object
	 * @exception IOException
	 * @exception ServletException
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// Engine and bundle cache are fetched on each call here rather than held as fields.
		Engine contentLogic = Engine.getInstance();
		BundleCache bundleCache = new BundleCache();		

		HttpSession session = req.getSession();

		User user = (User) session.getAttribute("user");
		Locale l = user.getLocale();

		Section section = null;
		String sid = req.getParameter("sid");
		req.setAttribute("dizabledextensions", FrontOffice.dizabledExtensions);
		
		if(sid != null) {
			long sectionKey = 0;
			try {
				// A non-numeric sid sends the user back to the section list without a hint.
				sectionKey = new Long(sid).longValue();
			} catch (Exception ex) {
				return new Forward("/jsp/sections.do");
			}

			try {
				section = contentLogic.findSection(sectionKey, user.getSiteId());
			} catch (DatabaseException e) {
				return new ErrorForward(req, bundleCache.getString(l, "errors.databaseexception"), session.getAttribute("returnaction").toString());
			}
		} else
			section = (Section) session.getAttribute("esection");

		// Covers both a sid with no matching section and an absent session section.
		if(section == null) {
			BundleCache bc = new BundleCache();
			session.setAttribute("hint", new ErrorBoxBean(bc.getString(l, "errorbox.warning_title"), bc.getString(l, "errors.entitynotfoundexception")));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		User sectionAdmin = null;
		String adminname = "";

		try {
			// Check the user's rights on the section
			if (!contentLogic.hasPermission(section, user.getId(), 1048576L, user.getSiteId())){
				session.setAttribute("hint", new ErrorBoxBean(bundleCache.getString(l, "errorbox.warning_title"), 
						bundleCache.getString(l, "errors.not_can_edit")));
				return new Forward("/jsp/sections.do");
			}

			// Stored only after the check passes, so the session keeps the last section this user
			// was allowed to edit.
			session.setAttribute("esection", section);
		} catch (DatabaseException e) {
			return new ErrorForward(req, bundleCache.getString(l, "errors.databaseexception"), session.getAttribute("returnaction").toString());
		} catch (CacheException e) {
			session.setAttribute("hint", new ErrorBoxBean(bundleCache.getString(l, "errorbox.warning_title"), 
					bundleCache.getString(l, "errors.entitynotfoundexception")));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (ResourceStoreException e) {
			session.setAttribute("hint", new ErrorBoxBean(bundleCache.getString(l, "errorbox.warning_title"), 
					bundleCache.getString(l, "errors.logicexception")));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		try {
			try {
				// Database or cache errors here are logged and treated like a missing admin, so
				// the form still opens with the deleted-user text instead of a name.
				sectionAdmin = contentLogic.getUser(section.getAdminID());
			} catch (DatabaseException e) {
				Log2.logError(this.getClass(), e);
			} catch (CacheException e) {
				Log2.logError(this.getClass(), e);
			}
			if (sectionAdmin == null){
				adminname = bundleCache.getString(l, "errors.deleteduser");
			} else {
				// The display name is the first and last name joined by one space.
				adminname = sectionAdmin.getFirstName()+" "+sectionAdmin.getLastName();
			}

			req.setAttribute("adminname", adminname);
			// A database error from getUsers aborts with ErrorForward, unlike the errors from the
			// admin lookup above.
			req.setAttribute("users", contentLogic.getUsers(user.getId(), 2, true));
		} catch (DatabaseException e) {
			return new ErrorForward(req, bundleCache.getString(l, "errors.databaseexception"), session.getAttribute("returnaction").toString());
		}
		
				
		// The submenu is set only after every early return has been passed.
		session.setAttribute("submenu", "sectionattr");


		req.setAttribute("heading", bundleCache.getString(l, "navigation.editattsection"));

		req.setAttribute("invalidFNameSymbols", TextUtils.unsafeCharString(true));
		return new Forward("/jsp/sectionattr.jsp");
	}
}
