/*
 * Prepares the template language screen. The chosen language is stored in the session, and the
 * template whose id the session holds under "tid" is loaded and switched to that language. The JSP
 * receives the template, the new and edit flags with a heading, the user's locale and the site's
 * language realizations sorted by name. A database failure while loading the template returns an
 * error page that leads back to the session's "returnaction". Number format and cache failures are
 * only logged and leave the template null.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.LocaleNameComparator;

public class TlanguageparamAction extends Action {

	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		// Gather objects needed
		Engine engine = Engine.getInstance();
		BundleCache bundleCache = new BundleCache();

		// Get user object
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

		// Get parameters
		String language = request.getParameter("language");
		String edit = request.getParameter("edit");
		String newTemplate = request.getParameter("newtemplate");

		session.setAttribute("temp_language", language);
		session.setAttribute("submenu","newtemplate");

		String tid = (String)session.getAttribute("tid");

		Template template = null;
		try {
			// A missing tid, or the text "null" in any letter case, skips loading, so the JSP
			// receives a null template.
			if (tid != null && ! tid.equalsIgnoreCase("null")) {
				template = (Template)engine.getData(Long.parseLong(tid), user.getSiteId());
				// The language is set on the fetched template before it goes to
				// loadTemplateRealization, so the realization is loaded with the requested
				// language.
				template.setLanguage(language);
				template = engine.loadTemplateRealization(template, user.getSiteId());
			}
		} catch (DatabaseException de) {
			return new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception"), session.getAttribute("returnaction").toString());
		} catch (NumberFormatException nfe) {
			Log2.logError(this.getClass(), nfe);
		} catch (CacheException ce) {
			Log2.logError(this.getClass(), ce);
		}

		request.setAttribute("template", template);
		if (newTemplate != null) {
			request.setAttribute("newtemplate", "true");
			request.setAttribute("heading", bundleCache.getString(locale, "navigation.newtemplatelanguage"));
		} else {
			request.setAttribute("newtemplate", "false");
		}
		// When both flags are present, this heading is written last and replaces the new-template
		// heading.
		if (edit != null) {
			request.setAttribute("edit", "true");
			request.setAttribute("heading", bundleCache.getString(locale, "navigation.edittemplatelanguage"));
		} else {
			request.setAttribute("edit", "false");
		}

		request.setAttribute("locale", locale);

		// Starting with an empty array means the JSP gets an empty array rather than null if the
		// site lookup fails.
		String[] languages = new String[] {};
		try {
			languages = engine.getSite(user.getSiteId()).getLanguageRealizations();
			Arrays.sort(languages, new LocaleNameComparator(locale));
		} catch (DatabaseException de) {
			Log2.logError(this.getClass(), de);
		}
		request.setAttribute("languages", languages);

		return new Forward("/jsp/templatelanguageparam.jsp");

	}

}
