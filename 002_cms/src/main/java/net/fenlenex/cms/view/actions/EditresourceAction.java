/*
 * Prepares the text-resource editor /jsp/editresource.jsp in one of two modes. With an rid
 * parameter it loads that resource, checks edit permission on its parent, accepts only types
 * starting with text, and decodes the content as UTF-8 before passing it through NameSanitizer.
 * Without rid it echoes the filename, resourcename and resourcetype parameters and marks the entry
 * with id -1.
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
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * The action-class for the EditresourceAction.
 */
public class EditresourceAction extends Action {
	private Engine contentLogic = Engine.getInstance();
	
	/**
	 * Bundle lookup held as a field and shared by every call of perform on this instance.
	 */
	BundleCache bundleCache = new BundleCache();

	/**
	 * The action-method for the EditresourceAction.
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
		User user = (User) session.getAttribute("user");
		Locale l = user.getLocale();

		String filename;
		String resourcename;
		String rstext = "";
		String type = "";
		
		long id = 0L;
		Resource r = null;

		String ri = req.getParameter("rid");
		
		if( ri != null ) {		
			// A non-numeric rid throws NumberFormatException, which is not caught.
			id = new Long(ri).longValue();

			try {
				r = contentLogic.getResource(id, user.getSiteId());
				// Permission is checked against the resource's parent Data. A missing resource
				// skips the check and is reported as not found below.
				if (r != null && !contentLogic.hasPermission(contentLogic.getData(r.getParentId(), user.getSiteId()), user.getId(), 1048576L, user.getSiteId())) {
					String txt = bundleCache.getString(l, "errorbox.warning_title");
					String msg = bundleCache.getString(l, "errors.not_can_edit");
					session.setAttribute("hint", new ErrorBoxBean(txt, msg));
					return new Forward(session.getAttribute("returnaction").toString());
				}
			} catch (DatabaseException e) {
				// Each lookup failure sets r to null, so all three end in the same not-found hint;
				// only database errors are logged.
				Log2.logError(this.getClass(), e);
				r = null;
			} catch (CacheException e ) {
				r = null;
			} catch (ResourceStoreException e) {
				r = null;
			}
			
			if ( r==null ) {
				String txt = bundleCache.getString(l, "errorbox.warning_title");
				String msg = bundleCache.getString(l, "errors.entitynotfoundexception");
				session.setAttribute("hint", new ErrorBoxBean(txt, msg));
				return new Forward(session.getAttribute("returnaction").toString());
			}

			// Resources whose type does not start with text, e.g. image/png, get a cannot-edit
			// hint and go to the resource list rather than the return action.
			if ( ! r.getType().startsWith("text") ) {
				String txt = bundleCache.getString(l, "errorbox.warning_title");
				String msg = bundleCache.getString(l, "editresourcepage.cantedit");
				session.setAttribute("hint", new ErrorBoxBean(txt, msg));
				return new Forward("/jsp/resources.do");
			}
			
			resourcename = r.getName();
			filename = r.getFilename();
			
			rstext = new String( r.getContent(), "UTF-8" );
			rstext = NameSanitizer.sanitize(rstext);
			
			type = r.getType();
		} else {
			filename = req.getParameter("filename");
			resourcename = req.getParameter("resourcename");
			type = req.getParameter("resourcetype");
			
			// An id of -1 marks a new resource for the view. rstext stays empty, and the three
			// echoed values are null when their parameters are absent.
			id = -1;
		}
		
		req.setAttribute("name", resourcename);
		req.setAttribute("rstext", rstext);
		req.setAttribute("rid", new Long(id));
		req.setAttribute("filename", filename);
		req.setAttribute("resourcetype", type);

		return new Forward("/jsp/editresource.jsp");
	}
}
