/*
 * Deletes each page or section whose id arrives in the request, one at a time, after a permission
 * check against the session user's site. For each id the item is loaded through the shared Engine,
 * locked to this session, dropped from the session's active-item list, then logged and deleted:
 * sections go through removeSection and other data through deleteData. A section that still has
 * child sections is refused. Most errors end the loop at once with a hint or error forward chosen
 * from the session's "returnaction"; otherwise control returns to the session's "iframereturn"
 * page.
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
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.exception.TransformException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class DeletedataAction extends Action
{
	/**
	 * The Engine singleton does all lookups, locking and deletes; perform is synchronized, so
	 * calls on the same action instance run one after another.
	 */
	Engine dataManager = Engine.getInstance();
	
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException
	{
        // The locale comes from the session user and is used for every message lookup below; a
        // session without a "user" attribute fails at user.getLocale() before any id is read.
        Locale locale;
        BundleCache cache=new BundleCache();
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");

		locale=user.getLocale();

		//get all pids from request
		String[] pids = request.getParameterValues("pid");
		// "pid" values take precedence, and "id" is read only when no "pid" parameter exists; with
		// neither, the loop is skipped and the method goes straight to the iframe return.
		if (pids==null) pids = request.getParameterValues("id");
		
		if (pids!=null)
		for (int i=0;i<pids.length;i++) {
			// Each id is handled in its own try: a NullPointerException while handling one id only
			// sets an entity-not-found hint and the loop moves on, while every other caught
			// exception returns at once and leaves later ids unprocessed.
			try {
				
				// get the data object from the database
				long siteId = user.getSiteId();
				// A non-numeric id such as "abc" makes new Long throw NumberFormatException, which
				// is reported below with the parser's own message.
				long pid = new Long(pids[i]).longValue();
				Data data= (dataManager.getData(pid, siteId));
		
				//check if user is authorized to edit the item
				if (dataManager.hasPermission(data, user.getId(), 1048576L, siteId)) {
					if (data.isSection()) //reload the tree frame
					{
						// Set before the delete so the result page reloads the tree iframe; the
						// random "r" value makes each reload URL different.
						request.setAttribute("onload", "parent.iframe1.location.href='"+response.encodeURL("tree.do")+"?r='+Math.random()");
					}

					// The session id is the lock owner, and the same id is passed to deleteData
					// and removeSection below.
					dataManager.lockEntity(data, session.getId());

					((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(pid));

					// data that cannot be deleted
					if (dataManager.hasChildSections(data.getId(), siteId)) {
						String header=cache.getString(locale, "errorbox.warning_title");
						String message=cache.getString(locale, "errors.logicexception");
						ErrorBoxBean error=new ErrorBoxBean(header, message);
						session.setAttribute("hint",error);
			
						if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do")) //e.g. change the forward
							return new Forward("/jsp/plist.do");
						else if ((session.getAttribute("returnaction")).toString().equals("/jsp/searchpages.do")) //e.g. change the forward
							return new Forward("/jsp/searchpages.do?searchpages=true");
						else
							return new Forward("/jsp/datalist.do");
					}
					else {
						//delete data from the database
						String language = request.getParameter("language");
						// Without a language parameter, the site's own language is used; the site
						// is loaded with getData(siteId, siteId) and cast to Site.
						if (language==null) {
							Site site = (Site)dataManager.getData(siteId, siteId);
							language = site.getLanguage();
						}
				
						// Module events are queued before the delete runs, so they are already
						// queued if the delete then throws. Pages also write a data event log
						// entry.
						if (data.isPage()) {
							EventLog.queueModuleEvent(50, siteId, pid,
									user.getId(), servlet.getServletContext().getRealPath(""), language);
							EventLog.logDataEvent(50, user, data, language);
						}
						else if (data.isSection()) {
							EventLog.queueModuleEvent(53, siteId, pid,
									user.getId(), servlet.getServletContext().getRealPath(""), language);

							// The parent is looked up only for the log text; if it is not found,
							// the logger event is skipped and the delete still proceeds.
							Entity parentEntity = (dataManager.getData(data.getParentId(), siteId));
							if (parentEntity!=null)
								EventLog.queueLoggerEvent(53, user,
										new String[] {data.getName(), parentEntity.getName()});
						}
						
						// Section instances go through removeSection, and every other item goes
						// through deleteData.
						if (!(data instanceof Section)) {
							dataManager.deleteData(data, siteId, session.getId());
						}
						else {
							try {
								dataManager.removeSection((Section)data, siteId, session.getId());
							}
							catch (TransformException logerror) {
								BundleCache cache1=new BundleCache();
								String header=cache1.getString(locale, "errorbox.warning_title");
								String message=cache1.getString(locale, "errors.incomplete_section_deleting");
								ErrorBoxBean error =new ErrorBoxBean(header, message);
								session.setAttribute("hint",error);
								if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do")) //e.g. change the forward
									return new Forward("/jsp/plist.do");
								else 
									return new Forward("/jsp/datalist.do");
							}
							
						}
					}
				}
				else {
					BundleCache cache1=new BundleCache();
					String header=cache1.getString(locale, "errorbox.warning_title");
					String message=cache1.getString(locale, "errors.not_can_edit");
					ErrorBoxBean error =new ErrorBoxBean(header, message);
					session.setAttribute("hint",error);
					if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do")) //e.g. change the forward
						return new Forward("/jsp/plist.do");
					else 
						return new Forward("/jsp/datalist.do");
				}
			} catch (NullPointerException e) {
				// This handler is the only one that lets the loop continue; a hint set here can be
				// replaced by a hint from a later id.
				String header=cache.getString(locale, "errorbox.warning_title");
				String message=cache.getString(locale, "errors.entitynotfoundexception");
				ErrorBoxBean error=new ErrorBoxBean(header, message);
				session.setAttribute("hint",error);
			} catch(CacheException e) {
				BundleCache cache1=new BundleCache();
				String header=cache1.getString(locale, "errorbox.warning_title");
				String message=cache1.getString(locale, "errors.entitynotfoundexception");
				ErrorBoxBean error =new ErrorBoxBean(header, message);
				session.setAttribute("hint",error);
				if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do")) //e.g. change the forward
					return new Forward("/jsp/plist.do");
				else 
					return new Forward("/jsp/datalist.do");
			} catch (NumberFormatException e) {
				String header=cache.getString(locale, "errorbox.warning_title");
				// The hint text is the parser's exception message, not a bundle string.
				ErrorBoxBean error=new ErrorBoxBean(header, e.getMessage());
				session.setAttribute("hint",error);
	
				if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do")) //e.g. change the forward
					return new Forward("/jsp/plist.do");
				else 
					return new Forward("/jsp/datalist.do");
			} catch (DatabaseException e) {
				// Database failures return an ErrorForward carrying a return url instead of
				// storing a hint; the url follows the same "returnaction" mapping as the
				// child-section case.
				String url="/jsp/datalist.do";
				
				if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do"))
					url = "/jsp/plist.do";
				else if ((session.getAttribute("returnaction")).toString().equals("/jsp/searchpages.do"))
					url = "/jsp/searchpages.do?searchpages=true";

				return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"), url);
			} catch (ResourceStoreException e) {
	
				String header=cache.getString(locale, "errorbox.warning_title");
				String message=cache.getString(locale, "errors.logicexception");
				ErrorBoxBean error=new ErrorBoxBean(header, message);
				session.setAttribute("hint",error);
	
				if ((session.getAttribute("returnaction")).toString().equals("/jsp/pages.do")) //e.g. change the forward
					return new Forward("/jsp/plist.do");
				else if ((session.getAttribute("returnaction")).toString().equals("/jsp/searchpages.do")) //e.g. change the forward
					return new Forward("/jsp/searchpages.do?searchpages=true");
				else
					return new Forward("/jsp/datalist.do");
			}
		}
				
		// Reached when every id was processed, or when the only failures were
		// NullPointerExceptions; "iframereturn" must be set in the session.
		return new Forward(session.getAttribute("iframereturn").toString());
	}
}
