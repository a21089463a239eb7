/*
 * Prepares the form for editing a page's attributes in one language. It loads the page for the
 * session's pid and the language parameter, stores the page's XML part in the session as "exml",
 * and sets the request attributes that /jsp/pagelanguageattr.jsp reads. A cancel parameter skips
 * all of this and returns to the session's "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * Edits the attributes of a page in a given language. 
 * 
 */
public class EditpagelanguageattrAction extends Action {
	Engine contentLogic = Engine.getInstance();

	/**
	 * Runs the action.
	 * @see net.fenlenex.cms.view.controller.Action#perform(javax.servlet.http.HttpServlet, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		BundleCache bundleCache = new BundleCache();
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		Locale l = user.getLocale();

		String language = req.getParameter("language");
		String cancel = req.getParameter("cancel");
		// The page id comes from the session, not the request, so an earlier request must have
		// stored it as a String. A null or non-numeric value makes Long.parseLong throw
		// NumberFormatException, which is not caught.
		String pid = (String) session.getAttribute("pid");
		req.getParameter("ok");

		// Any value of cancel, even an empty one, counts as cancelling, since only null is tested.
		if(cancel != null) return new Forward(session.getAttribute("returnaction").toString());

		try {
			long pageId = Long.parseLong(pid);
			Page page = contentLogic.getPage(pageId, user.getSiteId(), language);

			session.setAttribute("exml", contentLogic.getXmlPart(page.getXMLID(), user.getSiteId()));

			// The uppercased medium pattern goes to the view while fmt formats the dates. A time
			// of 0 means unset and yields an empty string.
			SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, l);
			String dateformat = fmt.toPattern().toUpperCase();

			// If a date is given, format it to string
			String datefrom = "";
			if(page.getPublicationTime() != 0)
				datefrom = fmt.format(new Date(page.getPublicationTime()));

			String datetill = "";
			if(page.getUnpublicationTime() != 0)
				datetill = fmt.format(new Date(page.getUnpublicationTime()));

				
			// An empty languages array and newpage "false" are set for the view, together with the
			// language passed through from the request.
			req.setAttribute("languages", new String[] {});
			req.setAttribute("newpage", "false");
			req.setAttribute("language", language);

			req.setAttribute("dateformat", dateformat);
			req.setAttribute("termfrom", datefrom);
			req.setAttribute("termtill", datetill);

			session.setAttribute("submenu", "newpage");

			// An image id of 0 is sent to the view as -1.
			if(page.getImageId() == 0)
				req.setAttribute("image", new Long(-1L));
			else
				req.setAttribute("image", new Long(page.getImageId()));

			if(page.isHasSummary())
				req.setAttribute("hassummary", new Boolean("true"));
			else
				req.setAttribute("hassummary", new Boolean("false"));

			req.setAttribute("heading", bundleCache.getString(l, "navigation.editpagelanguage"));

			return new Forward("/jsp/pagelanguageattr.jsp");
		} catch (DatabaseException e) {
			String msg = bundleCache.getString(l, "errors.databaseexception");
			return new ErrorForward(req, msg);
		} catch (CacheException e) {
			BundleCache bc = new BundleCache();
			String txt = bc.getString(l, "errorbox.warning_title");
			String msg = bc.getString(l, "errors.entitynotfoundexception");
			session.setAttribute("hint", new ErrorBoxBean(txt, msg));
			return new Forward(session.getAttribute("returnaction").toString());
		}
	}
}
