/*
 * Fills a SystemSettingBean for the system settings page. Its values come from the stored
 * CMSSystem record, the bundle's languages, the skins found under the web application's root and
 * the engine's connection-pool figures. perform then sets the menu and navigation paths in the
 * session. A DatabaseException while reading is logged, and the page is still shown with a partly
 * filled bean. checkPermission reduces the engine's permission check to true or false.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SystemSettingBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.SkinCatalog;

public class SystemsettingsAction extends Action {
	Engine contentLogic = Engine.getInstance();
	BundleCache bundleCache = new BundleCache();

	public Forward perform(HttpServlet servlet, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {

		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		SystemSettingBean syssetBean = new SystemSettingBean();
		CMSSystem sys;
		try {
			sys = contentLogic.getSystem();
            // The available languages come from the bundle, not from the system record.
            syssetBean.setLanguages(BundleCache.getAvaibleLanguages());
            // Skins are listed from the real filesystem path of the context root.
            syssetBean.setSkins( SkinCatalog.getSkins(servlet.getServletContext().getRealPath(""))) ;
			syssetBean.setSmtphost(sys.getSmtpHost());
			syssetBean.setSmtpport(String.valueOf(sys.getSmtpPort()));
			// Site skin and editor are set to fixed values rather than read from the system
			// record.
			syssetBean.setSiteSkin("default");
			syssetBean.setSiteLanguage(sys.getLanguage());
			syssetBean.setEditor(1);
			syssetBean.setMaxCache(sys.getMaxCache());
			syssetBean.setWaitingTime(sys.getWaitingTime());
			syssetBean.setVersionLimit(sys.getBackuplevel());
			syssetBean.setMinAvailablePoolSize(contentLogic.getMinAvailablePoolSize());
			// The maximum pool size shown is the engine's maximum connection count.
			syssetBean.setMaxAvailablePoolSize(contentLogic.getMaxConnections());
			// If the live connection count cannot be read, the configured pool size from
			// AppSettings is shown instead; a non-numeric setting throws NumberFormatException out
			// of perform.
			try{
				syssetBean.setPoolSize(contentLogic.getConnectionCount());
			} catch( Exception e ) {
				AppSettings settings = new AppSettings();
				syssetBean.setPoolSize( Integer.parseInt(settings.getString(AppSettings.systemPoolSize)) );
			}
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
		}
		// Set after a database failure too, so the JSP still finds a bean.
		req.setAttribute("syssetting", syssetBean);

		((MainMenuBean) session.getAttribute("menu")).setActiveSubmenu(4);
		session.setAttribute("submenu", "systemsettings");
		// returnaction and cancelaction both point here, so the other actions that forward to
		// these session paths come back to this page.
		session.setAttribute("returnaction", "/jsp/systemsettings.do");
		session.setAttribute("cancelaction", "/jsp/systemsettings.do");

		return new Forward("/jsp/systemsettings.jsp");

	}

	/**
	 * Returns true when hasAnyPermission accepts the value 1 for the user, and false when that
	 * call throws.
	 */
	public boolean checkPermission(User user) {
		user.getPermission();

		try {
			return contentLogic.hasAnyPermission(user, 1L);
		} catch (Exception e) {
			return false;
		}
	}

}
