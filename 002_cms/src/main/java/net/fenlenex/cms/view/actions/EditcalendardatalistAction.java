/*
 * Shows the children of a section so that entries can be picked for a calendar. The section id
 * comes from the "id" parameter or, when that is absent, from the "curdir" section in the session.
 * The children are put in the request as "list", and "curdir" is moved to the section that was
 * opened. The helper methods turn Data arrays into page or section list beans. They read the
 * session and locale that perform stores in instance fields.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PageListBean;
import net.fenlenex.cms.view.beans.SectionListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class EditcalendardatalistAction extends Action {

	private Engine dataManager = Engine.getInstance();
	
	/**
	 * These two fields are set by perform and read by toSectionListBeans, so that helper relies on
	 * perform having run first on this instance.
	 */
	private Locale userLocale;
	private javax.servlet.http.HttpSession session;
	
	/* (non-Javadoc)
	 * @see net.fenlenex.cms.view.controller.Action#perform(javax.servlet.http.HttpServlet, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		session = request.getSession();
		
		User user = (User)session.getAttribute("user");
	        userLocale = user.getLocale();
		
		String bid = request.getParameter("id");
		BundleCache cache = new BundleCache();
		long id = 0;
		if (bid == null) {
			// With no "id", the section last stored as "curdir" is used, so the session must
			// already hold one.
			id = ((Section)session.getAttribute("curdir")).getId();
		} else {
			id = new Long(bid).longValue();
		}
		try {
			Data[] res = dataManager.getChildren(id, user.getSiteId());
            
			Locale l = new Locale(user.getLanguage(), "");
            ArrayList<PageListBean> pageListBeans = null;
			request.setAttribute("list", res);

			// Updating "curdir" lets a later request without "id" reopen this same section.
			session.setAttribute("curdir", dataManager.findSection(id, user.getSiteId()));
        } catch (DatabaseException dbe) {
        	BundleCache cache2 = new BundleCache();
        	// The error text uses the locale saved in the userLocale field.
        	return new ErrorForward(request, cache2.getString(userLocale, "errors.databaseexception"));
        }
		return new Forward("/jsp/calendaredit_select.jsp");
	}

	/**
	 * Wraps each Data in a PageListBean with the given locale and size, keeping the input order.
	 * An empty input gives an empty array.
	 */
	private PageListBean[] toPageListBeans(Data[] res, Locale l, long size) throws DatabaseException, CacheException {
		Vector v = new Vector();
		for (int i = 0; i < res.length; ++i) {
			v.add(new PageListBean(res[i], l, size));
		}
		return (PageListBean[])(v.toArray(new PageListBean[0]));
	}
	
	/**
	 * Keeps only the entries on which the user has the permission with mask 4194304. For each
	 * entry that fails, the same "hint" attribute is overwritten in the session held in the field.
	 */
	private SectionListBean[] toSectionListBeans(Data[] res, User user) throws DatabaseException, ResourceStoreException, CacheException {
		Vector v = new Vector();
		for (int i = 0; i < res.length; ++i) {
			if (dataManager.hasPermission(res[i], user.getId(), 4194304L, user.getSiteId())) {
				// The locale is built from the user's language alone, with an empty country.
				v.add(new SectionListBean(res[i], new Locale(user.getLanguage(), "")));
			} else {
				BundleCache cache = new BundleCache();
				ErrorBoxBean heading = new ErrorBoxBean(cache.getString(userLocale, "errorbox.warning_title"), cache.getString(userLocale, "errors.not_can_read"));
				session.setAttribute("hint", heading);
			}
		}
		return (SectionListBean[])(v.toArray(new SectionListBean[0]));
	}
	
}
