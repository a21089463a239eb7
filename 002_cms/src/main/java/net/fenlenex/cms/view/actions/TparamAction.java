/*
 * Prepares the template parameter screen for editing an existing template or creating a new one.
 * The request's tid picks the template: a positive id loads it, while id 0 refreshes the site and
 * builds a blank template named "new_template" that is owned by the current user. A database
 * failure or a LogicRuntimeException stores an error box in the session and returns to the
 * session's "returnaction". Number format and cache failures are only logged. The JSP then gets
 * the template, the edit and new flags with a heading, a content locale and the user locale. For a
 * new template it also gets a list of the site's other templates.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class TparamAction extends Action {
	
	Engine engine = Engine.getInstance();
	
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		// Extract session and selected template id.
		HttpSession session = request.getSession();
		String tid = request.getParameter("tid");
		
		// Extract edit flag and prepared new template flag from request.
		String edit = request.getParameter("edit");
		String newTemplate = request.getParameter("newtemplate");
		
		// Retrieve user and user's locale from session.
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();
		
		// Gather objects needed.
		BundleCache bundleCache = new BundleCache();
		
		// Mark the selected toolbox submenu.
		session.setAttribute("submenu","newtemplate");
				
		// Determine the current site and the selected template.
		Site site = null;
		Template template = null;
		try {
			// The site is fetched before tid is parsed, so a non-numeric tid still leaves the site
			// loaded, with the template null.
			site = engine.getSite(user.getSiteId());
			// A missing tid, or the text "null" in any letter case, leaves the template null, and
			// an edit request then fails at the check below.
			if (tid != null && ! tid.equalsIgnoreCase("null")) {
				long templateId = Long.parseLong(tid);
				// Id 0 is the marker for creating a template, not a stored id.
				if (templateId != 0) {

					// Fetch template specified by id if it was set (is not zero).
					template = (Template)engine.getData(templateId, user.getSiteId());

				} else {

					// Prepare creation of a new template on the site.
					engine.refreshSite(site.getId());

					// Provide an initial template for the user interface.
					template = new Template();
					template.setAuthorId(user.getId());
					template.setName("new_template");
					template.setNotes("");
				}
			}
		} catch (DatabaseException de) {
			String title = bundleCache.getString(locale, "errorbox.error_title");
			String error = bundleCache.getString(locale, "errors.databaseexception");
			session.setAttribute("hint", new ErrorBoxBean(title, error));
			// The hint is put into the session rather than the request, so it is still there after
			// the forward to the return action.
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (NumberFormatException nfe) {
			Log2.logError(this.getClass(), nfe);
		} catch (LogicRuntimeException lre) {
			BundleCache bundleCache1 = new BundleCache();
			String title = bundleCache1.getString(locale, "errorbox.warning_title");
			String message = bundleCache1.getString(locale, "errors.notTemplateLicense");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			// This branch uses the license message with a warning title, unlike the error title
			// used for database failures.
			return new Forward (session.getAttribute("returnaction").toString());
		} catch (CacheException ce) {
			Log2.logError(this.getClass(), ce);
		}
		
		request.setAttribute("template", template);
		if (newTemplate != null) {
			request.setAttribute("newtemplate", "true");
			request.setAttribute("heading", bundleCache.getString(locale, "navigation.newtemplate"));
		} else {
			request.setAttribute("newtemplate", "false");
		}
		if (edit != null) {
			// Edit mode needs a template, so without one the user is sent back to the template
			// list with a not-found warning.
			if (template == null) {
				session.setAttribute("hint",
						new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
						bundleCache.getString(locale, "errors.entitynotfoundexception")));
				return new Forward("/jsp/templates.do");
			}
			request.setAttribute("edit", "true");
			// When both flags are present, the edit heading is written last and replaces the
			// new-template heading.
			request.setAttribute("heading", bundleCache.getString(locale, "navigation.edittemplate"));
		} else {
			request.setAttribute("edit", "false");
		}
		// The locale attribute follows the template's language, or the site's language when there
		// is no template. For example, a template in "de" gives Locale("de", ""), while userlocale
		// keeps the interface language.
		if (template != null) {
			request.setAttribute("locale", new Locale(template.getLanguage(),""));
		} else {
			request.setAttribute("locale", new Locale(site.getLanguage(), ""));
		}
		request.setAttribute("userlocale", locale);
		
		if (newTemplate != null) {
			
			// Give an overview listing about the templates existing on site.
			Engine engine = Engine.getInstance();
			List templateList = new ArrayList();
			try {

				Template[] allTemplates = engine.getTemplates(user.getSiteId());
				for (int i = 0; i < allTemplates.length; i++) {
					// The current template is left out by id. For example, site templates 5, 7 and
					// 9 with template 7 selected give the list 5 and 9. With no template, all of
					// them are listed.
					if (template == null || allTemplates[i].getId() != template.getId()) {
						templateList.add(allTemplates[i]);
					}
				}

			} catch (DatabaseException de) {
				// getTemplates is the only call here that throws DatabaseException, so a failure
				// leaves the list empty and the page still renders.
				Log2.logError(getClass(), de);
			}
			request.setAttribute("templateList", templateList);

		} else {
			// The attribute is a list on both branches, never null.
			request.setAttribute("templateList", new ArrayList());
		}
		
		return new Forward("/jsp/templateparam.jsp");
		
	}

}
