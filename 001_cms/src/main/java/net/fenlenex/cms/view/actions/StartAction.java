/*
 * Routes entry requests. Logged-in users go to the admin page, their profile or a normalized
 * redirect target. Other requests get language and skin lists, and the license and database flags
 * from Settings then pick the next page. When the system is licensed and configured, the site
 * cache is initialized and login links are built. When licensed but not configured and the shared
 * key is null, the request clears the key, resets LicenseManager and waits on LicenseManager.lock
 * for up to five minutes for CommitinstallAction's notifyAll.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.InstallationException;
import net.fenlenex.cms.base.exception.SiteException;
import net.fenlenex.cms.cache.CacheConfig;
import net.fenlenex.cms.do_.Settings;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.LicenseManager;
import net.fenlenex.cms.logic.util.ErrorLog;
import net.fenlenex.cms.logic.util.UrlUtil;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ActionForward;
import net.fenlenex.cms.view.controller.ErrorActionForward;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.SkinLoader;

public class StartAction extends Action {

	/**
	 * 5 * 60 * 1000 = 300000 ms, the longest wait for a license key.
	 */
	private static final long licenseTimeout = 5 * 60 * 1000L;

	public ActionForward perform(HttpServlet servlet,
			HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ServletException {
		ActionForward forward;
		// Records the context path; FrontOffice.CONTEXT is used below to build the redirect URL.
		FrontOffice.setContext(req.getContextPath());
		BundleCache bc = new BundleCache();
		/*
		 * Show login page when licensed and the database is configured,
		 * otherwise show the license or installation pages
		 */
		LicenseManager lm = LicenseManager.getInstance();
		HttpSession session = req.getSession();

		String redirAfterLogin = req.getParameter("redirafterlogin");
		if (session.getAttribute("user") instanceof User) {
			// Permission level 1 goes to the admin page; every other level goes to the profile or
			// to the requested redirect.
			if (((User) session.getAttribute("user")).getPermission().getLevel() == 1) {
				forward = new ActionForward("/jsp/admin.do");
				return forward;
			} else {
				if (redirAfterLogin == null)
					forward = new ActionForward("/jsp/profile.do");
				else {
					// The target is normalized and prefixed with the context. encodeRedirectURL
					// can add the session id, and cancel and return both lead back to the profile.
					String redirRequest = UrlUtil.normalize(redirAfterLogin);
					session.setAttribute("cancelaction", "/jsp/profile.do");
					session.setAttribute("returnaction", "/jsp/profile.do");
					forward = new ActionForward(resp.encodeRedirectURL(FrontOffice.CONTEXT+redirRequest),false);
				}
				return forward;
			}
		} else {
			// Stored even when null, so an older redirect target in the session is overwritten.
			session.setAttribute("redirafterlogin", redirAfterLogin);
		}

		User u = (User)session.getAttribute("user");
		String message = "";
		// A "language" request parameter replaces the session language for later requests too.
		if (req.getParameter("language") != null)
			session.setAttribute("language", req.getParameter("language"));
		String[] languages = BundleCache.getAvaibleLanguages();
		String realPath = ((GenericServlet)servlet).getServletContext().getRealPath("");
		String[] skins = SkinLoader.loadSkins(realPath);
		req.setAttribute("languages", languages);
		req.setAttribute("skins", skins);
		if (session.getAttribute("language") != null) {
			req.setAttribute("userlocale", session.getAttribute("language"));
		}

		Settings pref = new Settings();
		boolean accessBoolean = pref.isLicensed();
		
		boolean databaseBoolean = pref.isDataBaseConfigured();
		
		if ((accessBoolean) && (databaseBoolean)) {
			boolean cachedBoolean = false;
			Site site;
			try {
				String host = new URL(req.getRequestURL().toString()).getHost();
				
				// Runs before getSite. A false result, meaning LicenseManager reports not valid,
				// sends the user to installation.do.
				cachedBoolean = initSiteCache();
				site = lm.getSite(host);
				if (site != null) {
					message = bc.getString("loginpage.site", u, req) 
							+ " " + site.getURL();
				}					
			} catch (SiteException siteex) {
				ErrorLog.logException(this.getClass(), siteex);
			} catch (InstallationException ie) {
				ErrorLog.logException(this.getClass(), ie);
				req.setAttribute("errormsg", new ErrorMsgBean("Installation failed"));
				forward = new ActionForward("/installation.do");
				return forward;
			}
			
			if (cachedBoolean) {
				req.setAttribute("message", message);
				req.setAttribute("buildNumber", pref.getValue(Settings.buildNumber));
				req.setAttribute("systemVersion", LicenseManager.getInstance().getVersion());
				String requestURL = req.getRequestURL().toString();
				requestURL = requestURL.substring(requestURL.indexOf(":"), 
									requestURL.lastIndexOf("/") + 1);
				requestURL += "login.do?r=" + Math.random();

				String unsecured = "http" + requestURL;
				String secured = "https" + requestURL;
				
				req.setAttribute("secured", secured);
				req.setAttribute("unsecured", unsecured);
				forward = new ActionForward("/jsp/login.jsp");
				return forward;
			} // not initialized cache
			else {
				forward = new ActionForward("/installation.do");
				return forward;	
			}
		} 
		// not licensed
		else if (!accessBoolean) {
			// Without a session language the user must first choose one on the welcome page.
			if (session.getAttribute("language") == null ) {
				forward = new ActionForward("/jsp/install_welcome.jsp");
			} else {
				req.setAttribute("message", "");
				forward = new ActionForward("/jsp/license.jsp");
			}
			
			return forward;
		} else {
			// lock.wait releases the monitor, which lets CommitinstallAction enter its
			// synchronized block, set the key and call notifyAll. resetLicense reenters the same
			// lock.
			synchronized (LicenseManager.lock) {
				// License missing or deprecated
				if (LicenseManager.key == null) {
					resetLicense();
					try {
						long start = System.currentTimeMillis();
						LicenseManager.lock.wait(licenseTimeout);
						// An elapsed time of at least the timeout counts as no reply. The error
						// text uses the request language, or LicenseManager's default when there
						// is none.
						if ((System.currentTimeMillis() - start) >= licenseTimeout) {
							String lang = req.getParameter("language");
							if (lang == null) {
								lang = LicenseManager.getDefaultLanguage();
							}
							BundleCache bundle = new BundleCache();
							String msg = bundle.getString(new Locale(lang), 
									"errors.unknownLicenseError");
							forward = new ErrorActionForward(req, msg);
							return forward;
						}
					} catch (InterruptedException e) {
						ErrorLog.logException(getClass(), e);
					}
					// Woken without a key, for example after an interrupt, the user goes back to
					// the welcome or license page.
					if (LicenseManager.key == null) {
						if (session.getAttribute("language") == null ) {
							forward = new ActionForward("/jsp/install_welcome.jsp");
						} else {
							req.setAttribute("message", "");
							forward = new ActionForward("/jsp/license.jsp");
						}
						return forward;
					}
				}
			}
			if (!databaseBoolean) {
				if (session.getAttribute("language") == null ) {
					forward = new ActionForward("/jsp/install_welcome.jsp");
				} else {	
					forward = new ActionForward("/installation.do");
				}
				return forward;
			} else {
				// go to /start.do
				forward = new ActionForward("/start.do");
				return forward;
			}
		}
	}

	/**
	 * Initializes LicenseManager and copies its configured maximum cache size into CacheConfig
	 * only when isValid is true. The return value is that validity.
	 */
	private boolean initSiteCache() throws SiteException, InstallationException {
		int max = 0; 
		boolean cachedBoolean;
		LicenseManager lm = LicenseManager.getInstance();
		
		if (cachedBoolean = lm.isValid()) {
			lm.init();
			max = lm.getConfig().getMaxCache();
			CacheConfig.setMaxCache(max);
		}	
				
		return cachedBoolean;
	}

	/**
	 * Clears the shared key and resets the manager under the lock. Callers already hold it, and
	 * Java monitors are reentrant.
	 */
	private void resetLicense() {		
		synchronized (LicenseManager.lock) {
			LicenseManager.key = null;
			LicenseManager.getInstance().reset();
		}
	}
}
