/*
 * Checks that a resource can be downloaded, then hands the request to the front-office "/rsview"
 * path with the original query string. The site comes from the logged-in user, or from the "sid"
 * parameter when no user is in the session. The resource is looked up by "id". For logged-in users
 * a permission with mask 1048576 is checked on the resource's parent. A missing entity, a denied
 * permission or an Engine failure each put a warning "hint" in the session and return to
 * "returnaction".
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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class DownloadresourceAction extends Action {

	Engine entityManager = Engine.getInstance();
	
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		BundleCache cache = new BundleCache();
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		// Without a session user, the locale for messages comes from the request, which reflects
		// the Accept-Language header or the server default.
		Locale l = user != null ? user.getLocale() : request.getLocale();
		long sid = 0;

		if (user == null) {
			// Requests with no session user must carry a numeric "sid" parameter to pick the site.
			sid = Long.parseLong(request.getParameter("sid"));
		} else {
			sid = user.getSiteId();
		}
		String idParameter = request.getParameter("id");
		long id = 0;
		// A missing "id" leaves id at 0, which is then looked up like any other id.
		if (idParameter != null) {
			id = new Long(idParameter).longValue();
		}
		try {
			Entity child = entityManager.getEntity(id, sid);
			if (child == null) {
				BundleCache cache2 = new BundleCache();
				ErrorBoxBean heading = new ErrorBoxBean(cache2.getString(l, "errorbox.warning_title"), cache2.getString(l, "errors.entitynotfoundexception"));
				session.setAttribute("hint", heading);
				return new Forward(session.getAttribute("returnaction").toString());
			}
			// The permission is tested on the parent entity, looked up in the user's site, not on
			// the resource itself. The test runs only when a user is logged in.
			if (user != null && !entityManager.hasPermission((net.fenlenex.cms.kernel.Data)entityManager.getEntity(child.getParentId(), user.getSiteId()), user.getId(), 1048576L, user.getSiteId())) {
				BundleCache cache2 = new BundleCache();
				ErrorBoxBean heading = new ErrorBoxBean(cache2.getString(l, "errorbox.warning_title"), cache2.getString(l, "errors.not_can_edit"));
				session.setAttribute("hint", heading);
				return new Forward(session.getAttribute("returnaction").toString());
			}
			// The query string is passed on unchanged, so "id" and "sid" reach the viewer exactly
			// as the client sent them. The second argument to Forward is false.
			return new Forward(FrontOffice.CONTEXT + "/rsview?" + request.getQueryString(), false);
		} catch (net.fenlenex.cms.cache.CacheException ce) {
			ErrorBoxBean heading = new ErrorBoxBean(cache.getString(l, "errorbox.warning_title"), cache.getString(l, "errors.entitynotfoundexception"));
			session.setAttribute("hint", heading);
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (DatabaseException dbe) {
			ErrorBoxBean heading = new ErrorBoxBean(cache.getString(l, "errorbox.warning_title"), cache.getString(l, "errors.databaseexception"));
			session.setAttribute("hint", heading);
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (ResourceStoreException srse) {
			BundleCache cache2 = new BundleCache();
			ErrorBoxBean heading = new ErrorBoxBean(cache2.getString(l, "errorbox.warning_title"), cache2.getString(l, "errors.logicexception"));
			session.setAttribute("hint", heading);
			return new Forward(session.getAttribute("returnaction").toString());
		}
	}

}
