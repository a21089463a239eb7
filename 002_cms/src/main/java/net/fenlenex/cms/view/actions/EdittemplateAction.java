/*
 * Opens a template in the editor after checking that it exists and taking an edit lock tied to the
 * HTTP session id. The template id comes from request "tid" or session "tid". The language comes
 * from the request or, by default, from the user's site. The steps run in this order: unlock for
 * this session, verify the template, remove the id from the session's ActiveSessionListener list,
 * lock, re-add the id, queue an event and forward to the editor. Each failure path puts a warning
 * hint in the session and returns to the template list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * This class is Action that opens the template posted with parameter
 * "tid" in the template editor.
 *
 */
public class EdittemplateAction extends Action{

	/**
	 * The Engine singleton and the bundle cache are obtained once, when the action instance is
	 * built, not on each request.
	 */
	Engine logicManager = Engine.getInstance();
	BundleCache bundleCache = new BundleCache();

	/**
	 * It uses HttpSession.getAttribute("user") to obtain the User object
	 */
	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{

		HttpSession session = req.getSession();
		User sessionUser = (User)session.getAttribute("user");
		Locale locale = sessionUser.getLocale();
		String forwardAddress;
		String errorCode;
		String errorDescription;
		
		String language = req.getParameter("language");

		String tid = req.getParameter("tid");
		if (tid==null){
			tid = (String)session.getAttribute("tid");
		}
		// If tid is in neither the request nor the session, or is non-numeric, parseLong throws
		// here, before any catch block.
		long templateID = Long.parseLong(tid);
		String sessionId = session.getId();

		/*
		 * Unlock template resource
		 */
		logicManager.unlock(templateID,sessionId);

		/*
		 * Is templates exists
		 */
		try{
			if (language==null){
				// Without a "language" parameter, the site's own language is used. The site is
				// read with getData, passing the site id as both entity and site id, and cast to
				// Site.
				language = ((Site)logicManager.getData(sessionUser.getSiteId(),sessionUser.getSiteId())).getLanguage(); 
			}
			// Template id 0 skips the existence check and goes straight to locking.
			if (templateID!=0){
				if (logicManager.getTemplate(templateID, sessionUser.getSiteId(), language)==null){
					errorCode = 	bundleCache.getString(locale,"errorbox.warning_title");
					errorDescription = 	bundleCache.getString(locale,"errors.entitynotfoundexception");;
					session.setAttribute("hint",new ErrorBoxBean(errorCode,errorDescription));
					forwardAddress = "/jsp/templates.do";
					return new Forward(forwardAddress);
				}
			}
		}
		catch (CacheException cacheExcept){
			Log2.logError(this.getClass(),cacheExcept);
			errorCode = 	bundleCache.getString(locale,"errorbox.warning_title");
			errorDescription = 	bundleCache.getString(locale,"errors.logicexception");
			session.setAttribute("hint",new ErrorBoxBean(errorCode,errorDescription));
			return new Forward("/jsp/templates.do");
		}
		catch (DatabaseException databaseExcept){
			Log2.logError(this.getClass(),databaseExcept);
			errorCode = 	bundleCache.getString(locale,"errorbox.warning_title");
			errorDescription = 	bundleCache.getString(locale,"errors.logicexception");
			session.setAttribute("hint",new ErrorBoxBean(errorCode,errorDescription));
			return new Forward("/jsp/templates.do");
		}
		

		/*
		 * Delete template lock object from User Listener
		 */
		ActiveSessionListener userListener =
		(ActiveSessionListener)session.getAttribute("userlistener");
		// The id is removed before locking and added back only on success. As a result, the list
		// holds the id once after a successful lock and not at all after a refused one.
		userListener.getList().remove(new Long(templateID));

		/*
		 * Capture selected template and locking it
		 */
		if (logicManager.lock(templateID, sessionId)){
			/*
			 * Add template lock object to User Listener
			 */
			userListener.getList().add(new Long(templateID));
			/*
			 * Put in events queue and forward to template editor
			 */
			EventLog.queueModuleEvent(66,sessionUser.getSiteId(),templateID,sessionUser.getId(),serv.getServletContext().getRealPath(""),language);
			return new Forward("/templateeditor");
		}
		/*
		 * Template selection sequence is over
		 */
		errorCode = 	bundleCache.getString(locale,"errorbox.warning_title");
		errorDescription = 	bundleCache.getString(locale,"errors.logicexception");
		session.setAttribute("hint",new ErrorBoxBean(errorCode,errorDescription));
		return new Forward("/jsp/templates.do");
	}
}
