/*
 * Handles the start request for the back office. A logged-in user goes to the admin page
 * (permission state 1), the profile page, or a decoded "redirafterlogin" target. Anyone else gets
 * the language and skin lists. Then the license and database settings choose between the welcome,
 * license and installation pages. When both settings are present, ensureInstalled activates the
 * engine, and the login page gets the site message, the build and edition values, and http and
 * https login URLs.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.SkinCatalog;

public class StartAction extends Action {
	private static final long checkIntervalMillis = 300000;

	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// This must run first, because FrontOffice.CONTEXT is used below when the redirect URL is
		// built.
		FrontOffice.setContext(request.getContextPath());
		BundleCache bc = new BundleCache();
		Engine logic = Engine.getInstance();
		HttpSession session = request.getSession();

		String redirAfterLogin = request.getParameter("redirafterlogin");

		// If user already logged in
		if ((session.getAttribute("user") instanceof User)) {
			// role 1 - administrator
			if (((User) session.getAttribute("user")).getPermission().getState() == 1) {
				return new Forward("/jsp/admin.do");
			} else if (redirAfterLogin == null) {
				return new Forward("/jsp/profile.do");
			} else {
				String redirectUrl = TextUtils.decodeUrlSafe(redirAfterLogin);
				session.setAttribute("cancelaction", "/jsp/profile.do");
				session.setAttribute("returnaction", "/jsp/profile.do");
				// The target is the context path plus the decoded path, passed through
				// encodeRedirectURL so the session id can be added when cookies are off.
				return new Forward(response.encodeRedirectURL(FrontOffice.CONTEXT + redirectUrl), false);
			}
		}

		// A null value here has the same effect as removing the attribute, so a start request
		// without the parameter clears any earlier target.
		session.setAttribute("redirafterlogin", redirAfterLogin);

		// At this point the session attribute is not a User, so this is normally null, and it is
		// passed that way to the bundle lookup.
		User user = (User) session.getAttribute("user");

		String message = "";

		// Change interface language
		if (request.getParameter("language") != null) {
			session.setAttribute("language", request.getParameter("language"));
		}

		// Send skin and language list to login form
		String[] languages = BundleCache.getAvaibleLanguages();
		// Skins are looked up under the web application's real root directory.
		String path = servlet.getServletContext().getRealPath("");
		String[] skins = SkinCatalog.getSkins(path);
		request.setAttribute("languages", languages);
		request.setAttribute("skins", skins);

		if (session.getAttribute("language") != null) {
			request.setAttribute("userlocale", session.getAttribute("language"));
		}

		AppSettings config = new AppSettings();
		boolean isLicensed = config.isLicensed();
		boolean isDbConfigured = config.isDatabaseConfigured();
		boolean isInstalled = false;

		if (isLicensed && isDbConfigured) // if license and database connection defines
		{
			try {

				URL url = new URL(request.getRequestURL().toString());

				// Activation runs before the site lookup. A DatabaseException from either step is
				// only logged, and isInstalled keeps whatever value it has at that point.
				isInstalled = ensureInstalled();

				Site site = logic.findSiteByUrl(url.getHost());

				if (site != null) {
					message = bc.getString("loginpage.site", user, request) + " " + site.getURL();
				}
			} catch (DatabaseException e) {
				Log2.logError(getClass(), e);
			} catch (DatabaseException2 e) {
				Log2.logError(getClass(), e);
				request.setAttribute("errormsg", new ErrorMsgBean("Installation failed"));
				return new Forward("/installation.do");
			}

			if (isInstalled) {
				request.setAttribute("message", message);
				// Prepare url to send to login form.
				request.setAttribute("buildNumber", config.getString(AppSettings.systemBuildNumber));
				Engine logool = Engine.getInstance();
				request.setAttribute("systemVersion", (logool.getEdition()));
				StringBuffer req = request.getRequestURL();
				String r = req.toString();
				r = r.substring(r.indexOf(":"), r.lastIndexOf("/") + 1);
				r += "login.do?r=" + (Math.random());
				String unsecuredUrl = "http" + r;
				request.setAttribute("secured", "https" + r);
				request.setAttribute("unsecured", unsecuredUrl);

				return new Forward("/jsp/login.jsp");
			} else {
				return new Forward("/installation.do");
			}
		} else {
			// Without a license, a visitor who has not yet picked a language sees the welcome
			// page, and one who has sees the license page.
			if (!isLicensed) {
				if (session.getAttribute("language") == null) {
					return new Forward("/jsp/install_welcome.jsp");
				} else {
					request.setAttribute("message", "");
					return new Forward("/jsp/license.jsp");
				}
			} else {
				// Here the system is licensed but the database is not configured, so a reload of
				// the engine is scheduled before the visitor is sent to setup.
				Engine.getInstance().scheduleReload();
				if (!isDbConfigured) {
					if (session.getAttribute("language") == null) {
						return new Forward("/jsp/install_welcome.jsp");
					} else {
						return new Forward("/installation.do"); // need to configure db
					}
				} else {
					return new Forward("/start.do");
				}
			}
		}

	}

	/**
	 * Ensures that CMS installed before try to load. Acivates system by connection to database.
	 * 
	 * @return a <code>boolean</code> true if success and false overwise.
	 * @throws DatabaseException
	 * @throws DatabaseException2
	 */
	private boolean ensureInstalled() throws DatabaseException, DatabaseException2 {
		int d = 0;
		boolean isActial = false;
		// Database connection is OK, check for Installation
		Engine logic = Engine.getInstance();
		isActial = logic.activate();

		if (isActial) {
			logic.refreshBackend();
			EntityCache.setCapacity(logic.getSystem().getMaxCache());
		}

		return isActial;
	}

	/**
	 * Holding Engine.lockMonitor makes clearing the key and scheduling the reload one step for any
	 * code that synchronizes on the same monitor.
	 */
	private void clearCachedLogic() {
		synchronized (Engine.lockMonitor) {
			Engine.key = null;
			Engine.getInstance().scheduleReload();
		}

	}

}
