/*
 * Prepares the page-attribute edit form. It resolves the page named by the pid request parameter,
 * reusing the session's "epage" only in a narrow case, checks edit permission, and then fills the
 * request attributes that /jsp/pageattr.jsp reads: formatted publication dates, the selectable
 * sections and the chosen image. Most failures before the view is reached put an ErrorBoxBean hint
 * into the session and forward to the session's "returnaction"; database errors go through
 * ErrorForward instead. The method needs the session's "user" and "returnaction" attributes to
 * have been set by an earlier request.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * The action-class for the EditpageattrAction.
 */
public class EditpageattrAction extends Action {
	/**
	 * Engine singleton through which every lookup and permission check in perform goes.
	 */
	Engine contentLogic = Engine.getInstance();

	/**
	 * The action-method for the EditpageattrAction.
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
		BundleCache bundleCache = new BundleCache();
		HttpSession session = req.getSession();

		User user = (User) session.getAttribute("user");
		Locale l = user.getLocale();
		
		// The submenu is set before any lookup, so it stays set even when the action returns
		// early.
		session.setAttribute("submenu", "pageattrib");
		req.setAttribute("dizabledextensions", FrontOffice.dizabledExtensions);
		
		// A missing or non-numeric pid throws NumberFormatException, which no catch below handles,
		// so it propagates out of perform.
		long pid = new Long(req.getParameter("pid")).longValue();
		Data data = null;
		
		try {
			data = (Data) session.getAttribute("epage");
			
			// The session's epage is kept only when pid is 0, epage exists and its id is also 0.
			// Any nonzero pid, e.g. 42, reloads the entity for the user's site and runs the
			// permission check.
			if(pid != 0 || data == null || data.getId() != pid) {
				data = contentLogic.getData(pid, user.getSiteId());
				
				if(data == null) {
					BundleCache bc = new BundleCache();
					session.setAttribute("hint", new ErrorBoxBean(bc.getString(l, "errorbox.warning_title"), bc.getString(l, "errors.entitynotfoundexception")));
					// A missing entity becomes a warning hint in the session rather than an error
					// page, and control returns to the stored return action.
					return new Forward(session.getAttribute("returnaction").toString());
				}
				
				// Check the user's rights on the page
				if(!contentLogic.hasPermission(data, user.getId(), 1048576L, user.getSiteId()))
				{
					String txt = bundleCache.getString(l, "errorbox.warning_title");
					String msg = bundleCache.getString(l, "errors.not_can_edit");
					session.setAttribute("hint", new ErrorBoxBean(txt, msg));
					return new Forward(session.getAttribute("returnaction").toString());
				}				
			}
		} catch (DatabaseException e) {
			// Database failures use ErrorForward with the return action, while cache and
			// resource-store failures are shown as session hints.
			return new ErrorForward(req, bundleCache.getString(l, "errors.databaseexception"), session.getAttribute("returnaction").toString());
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
		
		// The loaded Data is cast to Page, so pid must name a page; any other Data subtype would
		// throw ClassCastException here.
		Page page = (Page) data;
		req.setAttribute("epage", page);
		
		// The locale's medium date pattern is uppercased for the view, so a pattern such as
		// dd.MM.yyyy is passed on as DD.MM.YYYY. fmt itself keeps the original pattern for
		// formatting the dates.
		SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, l);
		String dateformat = fmt.toPattern().toUpperCase();

		// If a date is given, format it to string
		String datefrom = "";
		// A time of 0 means no date is set and leaves the field empty; otherwise the millisecond
		// value is formatted with the locale pattern.
		if(page.getPublicationTime() != 0)
			datefrom = fmt.format(new Date(page.getPublicationTime()));

		String datetill = "";
		if(page.getUnpublicationTime() != 0)
			datetill = fmt.format(new Date(page.getUnpublicationTime()));			

		try {
			// The selectable sections are the user's writable ones. For a page with a parent, the
			// parent section is appended when equals finds it absent, so the current parent stays
			// selectable. For example, writable [A, B] with parent C gives [A, B, C], and with
			// parent A it stays [A, B].
			Section secs[] = contentLogic.getWritableSections(user);
			if(page.getParentId() != 0) {
				int i = 0;
				ArrayList<Section> sectionList = new ArrayList<Section>();
				for (i = 0; i < secs.length; i++)
					sectionList.add(secs[i]);
				
				Section parentSection = contentLogic.findSection(page.getParentId(), user.getSiteId());
				if(!sectionList.contains(parentSection)) 
					sectionList.add(parentSection);
				
				secs = new Section[sectionList.size()];
				sectionList.toArray(secs);				
			}
				
			// An empty list only adds an error message; the form is still shown.
			if(secs.length == 0) {
				String msg = bundleCache.getString(l, "errors.nosections");
				req.setAttribute("errormsg", new ErrorMsgBean(msg));
			}
			
			req.setAttribute("sections", secs);
			
			req.setAttribute("dateformat", dateformat);
			req.setAttribute("termfrom", datefrom);
			req.setAttribute("termtill", datetill);

			// An imageId parameter overrides the page's stored image. A non-numeric value throws
			// NumberFormatException, which is not caught.
			String tmpImageId = req.getParameter("imageId");
			long imageId = 0L;

			if( tmpImageId == null )
				imageId = page.getImageId();
			else
				imageId = Long.parseLong(tmpImageId);

			// The image id is passed on only if it resolves to a resource on the user's site;
			// otherwise -1 tells the view there is no image.
			Resource r = contentLogic.getResource(imageId, user.getSiteId());

			if(r != null)
				req.setAttribute("image", new Long(imageId));
			else
				req.setAttribute("image", new Long(-1L));

			req.setAttribute("heading", bundleCache.getString(l, "navigation.editattrpage"));

		} catch (DatabaseException e) {
			String msg = bundleCache.getString(l, "errors.databaseexception");
			return new ErrorForward(req, msg, session.getAttribute("returnaction").toString());
		} catch (CacheException e) {
			String txt = bundleCache.getString(l, "errorbox.warning_title");
			String msg = bundleCache.getString(l, "errors.entitynotfoundexception");
			session.setAttribute("hint", new ErrorBoxBean(txt, msg));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		// Besides the FrontOffice list under "dizabledextensions", the view also gets a fixed
		// "disabledextensions" list of jsp and do.
		req.setAttribute("disabledextensions", new String[]{"jsp", "do"});
		req.setAttribute("invalidFNameSymbols", TextUtils.unsafeCharString(true));
		return new Forward("/jsp/pageattr.jsp");
	}
}
