package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * An HTTP controller action. Updates the CMS settings.
 */
public class CommitsystemsettingsAction extends Action {

	Engine systemLogic = Engine.getInstance();
	BundleCache bundleCache = new BundleCache();



	/**
	 * Reads the parameters passed to the servlet and update the CMS.
	 * @param servlet a base class for all servlets in the MVC architecture.
	 * @param httpServletRequest the wrapper for the data sent to the servlet from the client.
	 * @param httpServletResponse assists the servlet in sending a response to the client.
	 * @throws java.io.IOException if an input or output error is detected when the servlet handles the
	 *         request.
	 * @throws javax.servlet.ServletException if the request could not be handled.
	 */
	public synchronized Forward perform(HttpServlet servlet,
										HttpServletRequest httpServletRequest,
										HttpServletResponse httpServletResponse)
											throws IOException, ServletException {
		HttpSession session = httpServletRequest.getSession();
		User user = (User) session.getAttribute("user");
		Locale locale = user.getLocale();
		String errMsg;
		int maxCacheElm = Integer.parseInt(httpServletRequest.getParameter("cache"));
		try {
			int poolSize;
			String poolSizeStr = httpServletRequest.getParameter("poolSize");
			if (poolSizeStr != null && poolSizeStr.length() > 0) {
				poolSize = Integer.parseInt(poolSizeStr);
				systemLogic.setPoolSize(poolSize);
			}
			errMsg = null;
		} catch (NumberFormatException e) {
			//an invalid pool size is ignored
		}
		long waitingTime = Long.parseLong(httpServletRequest.getParameter("waiting_time"));
		String language =  httpServletRequest.getParameter("language");
		String smtpHost = httpServletRequest.getParameter("smtphost");
		int smtpPort = Integer.parseInt(httpServletRequest.getParameter("smtpport"));
		byte backuplevel = Byte.parseByte(httpServletRequest.getParameter("versionlimit"));

		//Set up a system object...
		CMSSystem systemObject = new CMSSystem();
		systemObject.setMaxCacheElm(maxCacheElm);
		systemObject.setWaitingTime(waitingTime);
		systemObject.setLanguage(language);
		systemObject.setSmtpHost(smtpHost);
		systemObject.setSmtpPort(smtpPort);
		systemObject.setBackuplevel(backuplevel);
		
		int entityCacheCapacity = systemObject.getMaxCache();
		if (entityCacheCapacity > 0) { //if value is invalid, ignore it.
			EntityCache.setCapacity(entityCacheCapacity);
		}

		//Now, update the object through the facade...
		try {
			// The stored database version is kept; the form does not carry it.
			systemObject.setDbVersion(systemLogic.getSystem().getDbVersion());
			systemLogic.saveSystem(systemObject);
			EventLog.queueLoggerEvent(22, user, null);
		} catch (DatabaseException e) {
			errMsg = bundleCache.getString(locale, "errors.databaseexception");
			return new ErrorForward(httpServletRequest, errMsg);
		}
		return new Forward(session.getAttribute("returnaction").toString());
	}

}
