/*
 * Prepares the resource-attribute form /jsp/resourceattr.jsp for the resource named by rid. It
 * loads the resource, requires edit permission on its parent Data and a passing hasAllPermissions
 * check with 2048 for the user. It then hands the view the resource, a sorted iterator of known
 * MIME types and the characters not allowed in file names. Most failures set an ErrorBoxBean hint
 * in the session and forward to the session's "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * The action-class for the EditresourceattrAction.
 */
public class EditresourceattrAction extends Action {
	private Engine contentLogic = Engine.getInstance();

	/**
	 * The action-method for the EditresourceattrAction.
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
		HttpSession session = req.getSession();
		// The submenu is set first, so it stays set on every early return.
		session.setAttribute("submenu", "resourcesattr");

		User user = (User) session.getAttribute("user");
		Locale l = user.getLocale();
		BundleCache bundleCache = new BundleCache();		
		req.setAttribute("dizabledextensions", FrontOffice.dizabledExtensions);
		
		long rid;
		
		try {
			// A missing or non-numeric rid returns silently to the return action without any hint.
			rid = new Long(req.getParameter("rid")).longValue();
		} catch (Exception e) {
			return new Forward(session.getAttribute("returnaction").toString());
		}
			
		Entity r = null;	
		
		try {
			r = contentLogic.getResource(rid, user.getSiteId());
			if (r==null){
					String txt = bundleCache.getString(l, "errorbox.warning_title");
					String msg = bundleCache.getString(l, "errors.entitynotfoundexception");
					session.setAttribute("hint", new ErrorBoxBean(txt, msg));
					return new Forward(session.getAttribute("returnaction").toString());
			}
	
			// The permission check runs against the resource's parent, so rights on the item
			// holding the resource decide whether it may be edited.
			Data page = contentLogic.getData(r.getParentId(), user.getSiteId());
	
			// Check the user's rights on the resource's parent
			if(!contentLogic.hasPermission(page, user.getId(), 1048576L, user.getSiteId()))
			{
				String txt = bundleCache.getString(l, "errorbox.warning_title");
				String msg = bundleCache.getString(l, "errors.not_can_edit");
				session.setAttribute("hint", new ErrorBoxBean(txt, msg));
				return new Forward(session.getAttribute("returnaction").toString());
			}			
			// Failing this user-wide check also returns without a hint, unlike the parent check
			// above.
			if(!contentLogic.hasAllPermissions(user, 2048L)) 
				return new Forward(session.getAttribute("returnaction").toString());
		} catch (DatabaseException e) {
			// Database errors use ErrorForward without a return action.
			return new ErrorForward(req, bundleCache.getString(l, "errors.databaseexception"));
		} catch (CacheException e) {
			String txt = bundleCache.getString(l, "errorbox.warning_title");
			String msg = bundleCache.getString(l, "errors.entitynotfoundexception");
			session.setAttribute("hint", new ErrorBoxBean(txt, msg));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (ResourceStoreException e) {
			String txt = bundleCache.getString(l, "errorbox.warning_title");
			String msg = bundleCache.getString(l, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(txt, msg));
			return new Forward(session.getAttribute("returnaction").toString());
		}
		
		Hashtable d = MimeTypes.getMimeTypes();
		// The MIME table's values are copied into a TreeSet, which drops duplicates and sorts
		// them; values image/png, text/plain, text/plain give image/png then text/plain. An
		// Iterator can be walked only once, so the view gets a single pass over the list.
		Iterator iter = new TreeSet<String>(d.values()).iterator();
		

		// Set attributes

		req.setAttribute("resource", r);
		
		req.setAttribute("iterator", iter);


		req.setAttribute("heading", bundleCache.getString(l, "navigation.resourceattr"));

		req.setAttribute("invalidFNameSymbols", TextUtils.unsafeCharString(true));
		return new Forward("/jsp/resourceattr.jsp");
	}
}
