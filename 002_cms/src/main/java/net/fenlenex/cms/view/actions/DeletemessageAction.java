/*
 * Deletes each message whose id is in "id" for the user's site; messages count as inbound when the
 * session's "messagedirection" is "in". Each message is read first for its log details, then
 * deleted, and a module event is queued, followed by a logger event when the message was found.
 * Database and parse errors on single ids are logged and flagged while the loop continues. After
 * the loop, any flagged failure produces one error forward to "returnaction"; otherwise the
 * message list is shown.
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
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.author.DisplayNameResolver;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * Action to delete message
 */
public class DeletemessageAction extends Action
{
	private Engine dataManager = Engine.getInstance();
	
	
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
		// "messagedirection" must be set in the session; any value other than "in" is treated as
		// outbound.
		String messageDirection=session.getAttribute("messagedirection").toString();
		boolean messageInbound=false;
		String[] strIds=request.getParameterValues("id");
		
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();
		
		if (messageDirection.equals("in"))
			messageInbound=true;

		if (strIds!=null) {
			try {
				long siteId = user.getSiteId();
				// If the site cannot be loaded, the outer catch returns before any message is
				// deleted.
				Site site = dataManager.getSite(siteId);
				boolean failed = false;

				for (int i=0;i<strIds.length;i++)
				{
					try {
						long id=Long.parseLong(strIds[i]);
						Content message = dataManager.getMessage(siteId, id, messageDirection);
			
						// The log gets -1 for inbound and 2 for outbound as its third parameter.
						Integer messageNumber = messageInbound? new Integer(-1) : new Integer(2);
			
						dataManager.deleteMessage(id, siteId, messageInbound);
		
						EventLog.queueModuleEvent(48, siteId, id, 
								user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
		
						if (message!=null)
							EventLog.queueLoggerEvent(48, user, new Object[] {message.getAuthorName(), 
								new DisplayNameResolver().getDisplayName(message.getTimestamp(), siteId), messageNumber});
					} catch (CacheException e) {
					} catch (DatabaseException e) {
						Log2.logError(getClass(), e);
						failed = true;
					} catch (NumberFormatException e) {
						Log2.logError(getClass(), e);
						failed = true;
					}
				}
				// One error page covers every failed id; the ids that succeeded stay deleted.
				if (failed) {
					BundleCache cache=new BundleCache();
					return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"), (session.getAttribute("returnaction")).toString());
				}
			} catch (DatabaseException e) {
			    Log2.logError(getClass(), e);
			    BundleCache cache=new BundleCache();
				return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"), (session.getAttribute("returnaction")).toString());
			}
		}
		
		return new Forward("/jsp/messagelist.do");
	}
}
