/*
 * Loads the language realizations of the template whose id the session holds under tid, and hands
 * them to the iframe language list page. Any failure, including a missing or non-numeric tid, is
 * logged, and the page gets an empty array instead.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class TemplateslanguagelistAction extends Action {

	public Forward perform(HttpServlet servlet, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {

		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		Template[] templates = new Template[0];

		Engine contentLogic = Engine.getInstance();
		try {
			// Relies on an earlier request having stored tid in the session as a string.
			long tid = Long.parseLong((String) session.getAttribute("tid"));
			// The site, fetched by its own id, supplies the language under which the template is
			// loaded.
			Site site = (Site) contentLogic.getEntity(user.getSiteId(), user.getSiteId());
			Template t = contentLogic.getTemplate(tid, user.getSiteId(), site.getLanguage());
			templates = contentLogic.getTemplateRealizations(t, user.getSiteId());
		} catch (Exception e) {
			Log2.logError(getClass(), e);
		}
		req.setAttribute("templateslist", templates);
		return new Forward("/jsp/iframe_templatelanguage.jsp");
	}
}
