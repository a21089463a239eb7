/*
 * Runs the final installation request, in one of two modes. When a "license" parameter is present,
 * it joins the eight license fields into one number and sends it as a gzipped serialized map to
 * each configured license mirror in turn. On the first "ok" reply it stores the returned key in
 * LicenseManager's static field under LicenseManager.lock, which wakes any thread waiting there,
 * and then saves the license settings. Without that parameter it validates the installation form,
 * writes database, SMTP, cache and admin values into Settings, saves them, and runs the installer
 * followed by a LicenseManager reset. Both modes need the session attribute "language"; without it
 * the request goes to the welcome page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheConfig;
import net.fenlenex.cms.do_.Settings;
import net.fenlenex.cms.logic.LicenseManager;
import net.fenlenex.cms.logic.util.ErrorLog;
import net.fenlenex.cms.logic.util.UrlUtil;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ActionForward;
import net.fenlenex.cms.view.support.RequestValidator;
import net.fenlenex.cms.view.support.SkinLoader;

public class CommitinstallAction extends Action {

	/**
	 * Singleton taken once per action instance; only the commit path below uses it, to run
	 * install.
	 */
	private LicenseManager installer = LicenseManager.getInstance();
	
	/**
	 * Synchronized on the action instance, so requests through this instance run one at a time and
	 * cannot interleave mirror calls or settings saves.
	 */
	public synchronized ActionForward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)throws IOException,ServletException { 
		
		String language=null;
		ActionForward forward;
		RequestValidator validator=new RequestValidator();
		BundleCache bc=new BundleCache();
		ErrorMsgBean err=null;
	
		HttpSession session = req.getSession();
		
		//if language is not set then goto the first installationpage
		language=(String)session.getAttribute("language");
		// The session language is required because every localized message below is built from new
		// Locale(language).
		if (language==null) {
			// goto chooselanguage page if language is not set.
			return new ActionForward("/jsp/install_welcome.jsp");
			
		}
		Settings settings = new Settings();
				
		String buildYear = "";
		if (req.getParameter("license") != null) {
			StringBuffer sb = new StringBuffer();
			// Fields i1 to i8 are concatenated in order; for example "AB12", "CD34" and so on give
			// "AB12CD34..." with no separator.
			for (int i = 1; i <= 8; i++) {
				sb.append(req.getParameter("i" + i));
			}
			String licenseNumber = sb.toString();
			
			// The same variable first holds the request map and is then replaced by the server's
			// reply, which later supplies "company".
			Map params = new HashMap(1);
			
			// Set to 1 once any mirror answers with a description other than "ok"; after the loop
			// it separates a rejection from a case where no mirror could be reached.
			int locks = 0;
			int index = 0;
			String exceptionMessage = null;
			String[] mirrors = settings.getValues(Settings.licenseMirror);
			// Mirrors are tried in list order; any connection, write or read failure moves index
			// on to the next mirror.
			while (index < mirrors.length) {
				URLConnection con = null;
				try {
					URL url = new URL(mirrors[index]);
					con = url.openConnection();
					// Caching is disabled and no-cache headers are sent so each attempt reaches
					// the server; setDoOutput allows a request body.
					con.setDefaultUseCaches(false);
					con.setUseCaches(false);
					con.setRequestProperty("Pragma", "no-cache");
					con.setRequestProperty("Cache-Control", "no-store"); 
					con.setDoOutput(true);
					params.put("number", licenseNumber);
					params.put("installation", Boolean.TRUE);
					params.put("systemLanguage", language);

					// Closing the stream finishes the gzip trailer and the request body, which
					// must happen before the reply is read.
					ObjectOutputStream oos = new ObjectOutputStream(
							new GZIPOutputStream(
									con.getOutputStream()));
					oos.writeObject(params);
					oos.close();
				} catch (IOException cce) {
					// mirror server is unavailable
					// for some reason
					// try another
					ErrorLog.logMessage("Can't connect to register server "
							+ "\"" + UrlUtil.encode(mirrors[index]) + "\"");
					index++;
					continue;
				}

				// The reply must be a gzipped serialized Map holding "result", "description" and,
				// on success, "key" and "company".
				try {
					ObjectInputStream ois = new ObjectInputStream(
							new GZIPInputStream(con
									.getInputStream()));
					params = (Map) ois.readObject();
					ois.close();
				} catch (IOException e) {
					ErrorLog.logMessage("Register server "
							+ "\"" + UrlUtil.encode(mirrors[index]) + "\""
							+ " doesn't response");
					index++;
					continue;
				} catch (ClassNotFoundException classNotFoundException) {
					ErrorLog.logException(getClass(), classNotFoundException);
					index++;
					continue;
				}
				
				// result status.
				int result = ((Integer) params
								.get("result")).intValue();
				// checked result status
				LicenseManager.checkResult(result);
				exceptionMessage = (String) params.get("description");
				// On "ok" the key is published under the shared lock and notifyAll wakes
				// StartAction threads blocked in lock.wait; the break leaves index below
				// mirrors.length, which the check further down treats as success.
				if (exceptionMessage.equals("ok")) {
					synchronized (LicenseManager.lock) {
						LicenseManager.key = (Key) params
								.get("key");
						LicenseManager.lock.notifyAll();
						break;
					}
				} else {
					// A rejected number does not stop the loop; later mirrors are still tried, and
					// exceptionMessage keeps the last description received.
					locks = 1;
				}
				index++;
			}
							
			// Rejection is checked before reachability. For example, with two mirrors where the
			// first rejects and the second is unreachable, index ends at 2 and locks at 1, so the
			// server's rejection text is shown instead of the connection error.
			synchronized (LicenseManager.lock) {
				if ((LicenseManager.key == null) && (locks != 0)) {
					// license rejected, show the server's message
					req.setAttribute("message","<p><font color=\"#A91515\"><b>"  + exceptionMessage + "</b></font></p>");
					return new ActionForward("/jsp/license.jsp");
				}
			}
			
			// Index equals mirrors.length when the loop ended without any "ok" break.
			if (index == mirrors.length) {
				//can't retrive license from mirror servers
				req.setAttribute("message", "<p><font color=\"#A91515\"><b>" + bc.getString(new Locale(language), "errors.invalidRegisterConnection")+"</b></font></p>");
				return new ActionForward("/jsp/license.jsp");
			}
			
			// run in case when my mirror server is success.
			try { 
			// Stores the mirror list, the license number and the company from the reply. A save
			// failure is only logged, and the user still goes on to start.do.
			settings.setValues(Settings.licenseMirror, new ArrayList(Arrays.asList(mirrors)));
			settings.setValue(Settings.licenseNumber, licenseNumber);
			settings.setValue(Settings.licenseCompany, (String) params.get("company"));
			// put into Settings
			settings.save();
			} catch (IOException e) {
				ErrorLog.logException(getClass(), e);
			}
			
			forward = new ActionForward("/jsp/start.do");
			
			return forward;
		}
		// =========================== commit installation part
		// after find language in session, get it.
		// validate
		String errorMessage=validator.validate(req,new Locale(language));
		if (errorMessage!=null) {
			
			// language need for validation
			// answer install_engine.jsp wait for languages and skins attribute
			String[] languages=BundleCache.getAvaibleLanguages();
			// get skins info
			String realpath = ((GenericServlet)servlet).getServletContext().getRealPath("");
			String[] skins=SkinLoader.loadSkins(realpath);
			req.setAttribute("languages",languages);
			req.setAttribute("skins",skins);
			req.setAttribute("errormsg", new ErrorMsgBean(errorMessage + "<br>"));
			
			forward = new ActionForward("/installation.do");
			return forward;
			
		}
		// Kept in the session so the welcome page can preselect this language.
		session.setAttribute("system_language", req.getParameter("system_language")); // save language for language
																		// select on welcome page
		
		String cacheSize=req.getParameter("max_c");
		// Integer.parseInt throws NumberFormatException for a non-numeric value, and nothing here
		// catches it.
		if (cacheSize!=null) {
			CacheConfig.setMaxCache(Integer.parseInt(cacheSize));
		}

		
		
		String dropTables;
		// put vars into settings object
		String dbUser = "";
		// The presence of the "use_exist" checkbox alone decides the stored dbDrop text, "true" or
		// "false".
		if (req.getParameter("use_exist") != null) {
			dropTables=Boolean.toString(true);
		} else {
			dropTables=Boolean.toString(false);
		}
		// Fixed connection parameters are stored as a list: UTF-8 Unicode and auto-reconnect.
		String[] dbArguments={"useUnicode=true", "characterEncoding=UTF-8", "autoReconnect=true"};
		ArrayList dbParameters=new ArrayList(Arrays.asList(dbArguments));
		settings.setValue(Settings.dbCode, "1");
		settings.setValue(Settings.dbDrop, dropTables);
		settings.setValue(Settings.dbHost, req.getParameter("server"));
		settings.setValue(Settings.dbPort, req.getParameter("port"));
		settings.setValue(Settings.dbUser, req.getParameter("username"));
		settings.setValue(Settings.dbPassword, req.getParameter("password"));
		settings.setValue(Settings.dbName, req.getParameter("db_name"));
		settings.setValues(Settings.dbParameters, dbParameters);
		settings.setValue(Settings.language, req.getParameter("system_language"));
		settings.setValue(Settings.smtpHost, req.getParameter("smtphost"));
		settings.setValue(Settings.smtpPort, req.getParameter("smtpport"));
		String userName;
		String password;
		// SMTP credentials are kept only when the authorization checkbox was sent; otherwise empty
		// strings are stored.
		if (req.getParameter("SMTPAuthorization") != null) {
			userName=req.getParameter("SMTPServerUser");
			password=req.getParameter("SMTPServerPassword");
		} else{
			userName="";
			password="";
		}
		settings.setValue(Settings.smtpUser, userName);
		settings.setValue(Settings.smtpPassword, password);
		settings.setValue(Settings.cacheSize, cacheSize);
		settings.setValue(Settings.waitingTime, req.getParameter("waiting_time")); 
		settings.setValue(Settings.adminName, req.getParameter("admin_login")); 
		settings.setValue(Settings.adminPassword, req.getParameter("admin_password"));
		settings.setValue(Settings.adminRightEnabled, String.valueOf(8445955L));
		settings.setValue(Settings.adminRightDisabled, "0");
		settings.setValue(Settings.adminSkin, "default"); 
		settings.setValue(Settings.adminLanguage, req.getParameter("system_language"));
		// Stored as milliseconds since the epoch, in decimal text.
		settings.setValue(Settings.installationDate, String.valueOf(System.currentTimeMillis()));
		// If the save fails, the method returns before the module date is written or the installer
		// runs.
		try {
			settings.save();
		} catch (IOException e){
			req.setAttribute("message", "<p><font color=\"#A91515\"><b>" + bc.getString(new Locale(language), "errors.invalidStoreLicense")+"</b></font></p>");
			return new ActionForward("/jsp/license.jsp");						
		}		

		String realPath = ((GenericServlet)servlet).getServletContext().getRealPath("");
		// A second currentTimeMillis call is used here, so this value can differ slightly from
		// installationDate.
		ModuleSupport.updateInstallDate(System.currentTimeMillis(),realPath);
		
		//reset license manager
		
		try {
			// install with new parameters
			installer.install(new Settings());
			// The reset runs only if install completes without throwing.
			LicenseManager.getInstance().reset();
		} catch (Exception e) {
			ErrorLog.logException(getClass(), e);
			// remove value into language and skin, then pass it into installation.
			// language need for validation
			// answer install_engine.jsp wait for languages and skins attribute
			String[] languages=BundleCache.getAvaibleLanguages();
			// get skins info
			realPath = ((GenericServlet)servlet).getServletContext().getRealPath("");
			String[] skins=SkinLoader.loadSkins(realPath);
			req.setAttribute("languages",languages);
			req.setAttribute("skins",skins);
			BundleCache bundle = new BundleCache();
			String message = bundle.getString("errors.installationexception");
			err = new ErrorMsgBean(message + "<br>");
			req.setAttribute("errormsg", err);
			forward = new ActionForward("/installation.do");
			return forward;			
		}
		
		
		 forward = new ActionForward("/jsp/start.do");


		return forward;
	}

}
