/*
 * Deletes every group whose id is listed, comma-separated, in "pid". For each id the group is
 * locked with the session id and dropped from the session's active list. Its name is read, the
 * group is deleted, and a module event with the site language plus a logger event with the group
 * name are queued. Parse, database and resource store errors stop the loop and return, so groups
 * already handled stay deleted; cache errors are logged and the next id is processed. Success goes
 * to the group list.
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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.SessionRegistry;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * Action to delete groups
 */
public class DeletegroupAction extends Action
{
	Engine dataManager = Engine.getInstance();
	
	
	/**
	 * This is processor method for specified action method.
	 *
	 * @param servlet A controller servlet
	 * @param request Http request
	 * @param response Http response
	 * @return the forward to the next page
	 * @throws IOException
	 * @throws ServletException
	 */
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		
		User user = (User)session.getAttribute("user");
		// The locale is built from the user's language with an empty country.
		Locale locale = new Locale(user.getLanguage(),"");
		String[] multipleUserIds = TextUtils.splitCommas(request.getParameter("pid"));
		
		SessionRegistry sessionRegistry = (SessionRegistry)(servlet).getServletContext().getAttribute("activesessions");
		long pid=0;
		if (multipleUserIds!=null) {
			long siteId = user.getSiteId();
			
			for (int i=0;i<multipleUserIds.length;i++) {
				try {
					
					//get group id from page
					pid = Long.parseLong(multipleUserIds[i]);
					
	                // A non-numeric id has already failed the parse above, so nothing is locked
	                // for it.
	                dataManager.lock(pid, session.getId());
	                
					((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(multipleUserIds[i]));
					
	                Entity entity = null;
	        		// The name lookup is best effort: a cache or database error leaves entity
	        		// null, which skips only the logger event while the delete still runs.
	        		try {
	        			entity = dataManager.getGroup(pid, siteId);
	        		}
	        		catch (CacheException e) {
	        		} 
	        		catch (DatabaseException e) {
	        		}

	                dataManager.deleteGroup(pid, siteId, session.getId());
					
					// The site is reloaded for each id only to supply the language for the module
					// event.
					Site site = (Site)dataManager.getData(siteId, siteId);
					EventLog.queueModuleEvent(43, siteId, pid, 
							user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());

	                if (entity!=null)
						EventLog.queueLoggerEvent(43, user, new String[] {entity.getName()});
				} catch (NumberFormatException e) {
					// The hint shows the parser's message and returns to "returnaction", leaving
					// ids after this one unprocessed.
					String header=new BundleCache().getString(locale, "errorbox.warning_title");
					ErrorBoxBean error=new ErrorBoxBean(header, e.getMessage());
					session.setAttribute("hint",error);
	
					return new Forward(session.getAttribute("returnaction").toString());
				} catch (DatabaseException e) {
					BundleCache cache=new BundleCache();
					return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"));
				} catch (CacheException e) {
					// A CacheException from lock, delete or site lookup is only logged, and the
					// loop continues with the next id.
					Log2.logError(getClass(), e);
				} catch (ResourceStoreException e) {
					BundleCache cache=new BundleCache();
					String header=cache.getString(locale, "errorbox.warning_title");
					String message=cache.getString(locale, "errors.logicexception");
					ErrorBoxBean error=new ErrorBoxBean(header, message);
					session.setAttribute("hint", error);
		
					return new Forward(session.getAttribute("returnaction").toString());
				}
			}
		}
		
		return new Forward("/jsp/groupslist.do");
	}
}
