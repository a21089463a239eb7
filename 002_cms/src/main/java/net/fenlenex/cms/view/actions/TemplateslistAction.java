/*
 * Loads all templates of the user's site for the iframe template list, then removes each of them
 * from the entity cache. Any failure is logged. If getTemplates fails, the page gets an empty
 * array; if the failure comes during removal, the page gets the full list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class TemplateslistAction extends Action {

	public Forward perform(HttpServlet servlet, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {

		Engine contentLogic = Engine.getInstance();
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		Template[] templates = new Template[0];
		try {
			Site site = (Site) contentLogic.getEntity(user.getSiteId(), user.getSiteId());
			templates = contentLogic.getTemplates(user.getSiteId());
            // The array is built first, so the page still gets these objects even though each one
            // is then dropped from EntityCache by id.
            for (int i = 0; i < templates.length; i++) {
                EntityCache.removeEntity(templates[i].getId());
            }
		} catch (Exception e) {
			Log2.logError(getClass(), e);
		}
		// Set on every path, and empty when getTemplates did not return.
		req.setAttribute("templateslist", templates);
		return new Forward("/jsp/iframe_templates.jsp");
	}
}
