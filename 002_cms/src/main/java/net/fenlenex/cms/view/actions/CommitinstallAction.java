/*
 * Handles the submitted installation form: the chosen options are written into a new AppSettings
 * and saved, the install date is recorded, and the engine is activated with a configuration
 * created after the save. The session must hold a "language" chosen earlier, otherwise the user
 * goes back to the welcome page. A "license" parameter cuts this short by saving only the license
 * value. Option errors from checkInstallOptions and activation failures show the installation page
 * again with the available languages and skins; a failed save goes to the license page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;
import net.fenlenex.cms.view.support.SkinCatalog;

/**
 * Stores the installation options from the request in the configuration and activates the engine with it.
 */
public class CommitinstallAction extends Action {

	/**
	 * Logic reference.
	 */
	private Engine logic = Engine.getInstance();

	@Override
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		EntityFormHandler formHandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		Locale locale = null;
		HttpSession session = request.getSession();
		String language = (String) session.getAttribute("language");
		// Without a chosen language there is no locale for messages, so the wizard starts again at
		// its welcome page.
		if (language == null) {
			return new Forward("/jsp/install_welcome.jsp");
		}

		AppSettings config = new AppSettings();
		String msg = "";

		// check if user provides license
		if (request.getParameter("license") != null) {
			// No other option from this request is written on this path; the save happens right
			// away.
			config.setValue(AppSettings.licenseNumber, String.valueOf(3));
			config.save();
			return new Forward("/jsp/start.do");
		}

		locale = new Locale(language);
		// checkInstallOptions returns null when the options are acceptable, otherwise a message to
		// show.
		msg = formHandler.checkInstallOptions(request, locale);

		if (msg != null) {
			// The installation page needs its language and skin lists again, so they go into the
			// request along with the message.
			String[] languages = cache.getAvaibleLanguages();
			String[] skins = SkinCatalog.getSkins(servlet.getServletContext().getRealPath(""));
			request.setAttribute("languages", languages);
			request.setAttribute("skins", skins);
			request.setAttribute("errormsg", new ErrorMsgBean(msg + "<br>"));
			return new Forward("/installation.do");
		}

		session.setAttribute("system_language", request.getParameter("system_language"));

		// set size of system cache
		String cacheSize = request.getParameter("max_c");
		// An absent max_c leaves the cache capacity unchanged, but the null value is still stored
		// as systemCacheSize below; a non-numeric value throws NumberFormatException out of
		// perform.
		if (cacheSize != null) {
			EntityCache.setCapacity(Integer.parseInt(cacheSize));
		}

		String alias = "";
		String temp = "";
		// Presence of "use_exist" stores "true" under databaseDrop, absence stores "false".
		if (request.getParameter("use_exist") != null) {
			temp = Boolean.toString(true);
		} else {
			temp = Boolean.toString(false);
		}

		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before being
		// stored under databaseParameters.
		ArrayList jdbcParameters = new ArrayList(Arrays.asList(new String[] { "useUnicode=true",
				"characterEncoding=UTF-8", "autoReconnect=true" }));

		config.setValue(AppSettings.databaseCode, "1");
		config.setValue(AppSettings.databaseDrop, temp);
		config.setValue(AppSettings.databaseHost, request.getParameter("server"));
		config.setValue(AppSettings.databasePort, request.getParameter("port"));
		config.setValue(AppSettings.databaseUser, request.getParameter("username"));
		config.setValue(AppSettings.databasePassword, request.getParameter("password"));
		config.setValue(AppSettings.databaseName, request.getParameter("db_name"));
		config.setValues(AppSettings.databaseParameters, jdbcParameters);
		config.setValue(AppSettings.systemLanguage, request.getParameter("system_language"));
		config.setValue(AppSettings.smtpHost, request.getParameter("smtphost"));
		config.setValue(AppSettings.smtpPort, request.getParameter("smtpport"));

		String user = "";
		String password = "";
		// SMTP credentials are taken only when "SMTPAuthorization" was sent; otherwise both are
		// saved as empty strings.
		if (request.getParameter("SMTPAuthorization") != null) {
			user = request.getParameter("SMTPServerUser");
			password = request.getParameter("SMTPServerPassword");
		}

		config.setValue(AppSettings.smtpUser, user);
		config.setValue(AppSettings.smtpPassword, password);
		config.setValue(AppSettings.systemCacheSize, cacheSize);
		config.setValue(AppSettings.systemWaitingTime, request.getParameter("waiting_time"));
		config.setValue(AppSettings.administratorName, request.getParameter("admin_login"));
		config.setValue(AppSettings.administratorPassword, request.getParameter("admin_password"));
		config.setValue(AppSettings.administratorRightEnabled, String.valueOf(8445955L));
		config.setValue(AppSettings.administratorRightDisabled, String.valueOf(0));
		config.setValue(AppSettings.administratorSkin, "default");
		config.setValue(AppSettings.administratorLanguage, request
				.getParameter("system_language"));
		// The installation date is stored as milliseconds since the epoch, as a decimal string.
		config.setValue(AppSettings.systemInstallationDate,
				String.valueOf(System.currentTimeMillis()));

		try {
			// save configuration
			config.save();
		} catch (IOException ex) {
			// A failed save is shown as the license storage message, in the session's language, on
			// the license page.
			request.setAttribute(
					"message",
					"<p><font color=\"#A91515\"><b>"
							+ cache
									.getString(new Locale(language), "errors.invalidStoreLicense")
							+ "</b></font></p>");
			return new Forward("/jsp/license.jsp");
		}

		// save installation date
		String folder = servlet.getServletContext().getRealPath("");
		// This second clock reading comes after the save, so it can differ slightly from the
		// stored systemInstallationDate.
		ModuleSupport.updateInstallDate(System.currentTimeMillis(), folder);

		// activate logic using stored configuration
		try {
			// Activation uses a separate AppSettings created after save() has returned.
			AppSettings newConfig = new AppSettings();
			this.logic.activateWith(newConfig);
			Engine.getInstance().scheduleReload();
		} catch (Exception ex) {
			// Any activation failure is logged, and the installation page is shown again with the
			// general installation error; the configuration saved above stays saved.
			Log2.logError(this.getClass(), ex);
			String[] languages = cache.getAvaibleLanguages();
			String[] skins = SkinCatalog.getSkins(servlet.getServletContext().getRealPath(""));
			request.setAttribute("languages", languages);
			request.setAttribute("skins", skins);
			// This message is looked up without a locale, unlike the other messages in this
			// method.
			request.setAttribute("errormsg", new ErrorMsgBean(new BundleCache()
					.getString("errors.installationexception")
					+ "<br>"));
			return new Forward("/installation.do");
		}

		return new Forward("/jsp/start.do");
	}
}
