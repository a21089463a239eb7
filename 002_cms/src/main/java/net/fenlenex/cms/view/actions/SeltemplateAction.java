package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Select a template for the top page.
 *
 */
public class SeltemplateAction extends Action {


	/**
	 * Perform the standard action. This method presents the templates that
	 * may be selected.
	 *
	 * @param servlet The servlet instance
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @return The proposed forward
	 * @throw ServletException if there's a serioust servlet problem.
	 * @throw IOException if there's an I/O problem.
	 */
	public Forward perform(HttpServlet servlet,
						   HttpServletRequest request,
						   HttpServletResponse response)
		throws IOException, ServletException {

		//Instantiate a logic access object
		Engine logic = Engine.getInstance();

		//Create session
		HttpSession session = request.getSession();

		//Get the user from the session
		User user = (User)session.getAttribute("user");
		Locale locale = new Locale(user.getLanguage(), "");

		//Collect the templates that are not drafts
		Template[] tlts = null;
		try {
			Site site = (Site)logic.getEntity(user.getSiteId(), user.getSiteId());
			tlts = logic.getTemplates(user.getSiteId());
			Vector totake = new Vector();
			for (int i=0;i<tlts.length;i++)
			{
				if (!tlts[i].isDraft())
					totake.add(tlts[i]);
			}
			tlts = new Template[totake.size()];
			totake.toArray(tlts);
		}
		catch (DatabaseException de) {
			BundleCache cache = new BundleCache();
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"), session.getAttribute("returnaction").toString());
		}
		catch (CacheException ce) {
                        //Shouldn't happen
			Log2.logError(getClass(), ce);
			BundleCache cache = new BundleCache();
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"), session.getAttribute("returnaction").toString());
		}

		request.setAttribute("templateslist", tlts);

		//Set the submenu up
		session.setAttribute("submenu", "/jsp/sitesubmenu.jsp");

		return new Forward("/jsp/selecttemplate.jsp");
	}
}
