/*
 * Removes one or more users' permission entries from a single data item and saves it. The item id
 * comes from "did", and the comma-separated user ids come from "pid". Each id is removed from the
 * item's user permission table; for sections and sites, a FlagPair is also set for that user on
 * the pages. The item is then locked to the session, dropped from the session's active list and
 * updated, and a single log event is queued. Errors return to "returnaction", and success reopens
 * the permission page for the item.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Hashtable;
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class DeletedatarightuserAction extends Action
{
	Engine dataManager = Engine.getInstance();
	
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
        Locale locale = user.getLocale();
        // When no "did" is sent, pid stays 0; that 0 is both looked up and put in the success url.
        long pid=0;
        		
		try {
			// get the data id and the user ids from page
			String strPid = request.getParameter("did");
			String[] multipleUserIds = TextUtils.splitCommas(request.getParameter("pid"));
	
			if (strPid!=null)
				pid = Long.parseLong(strPid);
	
			// With no user ids, nothing is loaded or saved.
			if (multipleUserIds!=null && multipleUserIds.length>0) {
				// get the data object from the database
				Data data= (dataManager.getData(pid, user.getSiteId()));
		
				//remove user from it
				Hashtable groupSet=data.getUserPermissions();
				for (int i=0;i<multipleUserIds.length;i++)
				{
					// Keys are Long; a non-numeric id throws here, before updateData runs, so no
					// partial change is saved.
					groupSet.remove(new Long	(multipleUserIds[i]));
					
			        if (data instanceof Section | data instanceof Site) //Remove user permissions to the subsections as well
			        	dataManager.setUserPermissionOnPages((Section)data, Long.parseLong(multipleUserIds[i]), new FlagPair(0L, -1L), user.getSiteId());
				}
				data.setUserPermissions(groupSet);
				dataManager.lockEntity(data, session.getId());
				
				((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(data.getId()));
				
				// The lock taken just before uses the same session id that is passed to
				// updateData.
				dataManager.updateData(data, user.getSiteId(), user.getId(), session.getId());
				
				// Only one event is queued, however many ids were removed.
				logUserRemoval(data, user);
			}
		} catch (ResourceStoreException | CacheException e) {
			BundleCache cache=new BundleCache();
			String header=cache.getString(locale, "errorbox.warning_title");
			String message=cache.getString(locale, "errors.logicexception");
			ErrorBoxBean error=new ErrorBoxBean(header, message);
			session.setAttribute("hint", error);
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (DatabaseException e) {
			BundleCache cache=new BundleCache();
			// Database failures return an ErrorForward that points back to "returnaction".
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"), (session.getAttribute("returnaction")).toString());
		} catch (NumberFormatException e) {
			BundleCache cache=new BundleCache();
	        String header=cache.getString(locale, "errorbox.warning_title");
			ErrorBoxBean error=new ErrorBoxBean(header, e.getMessage());
			session.setAttribute("hint", error);
			return new Forward(session.getAttribute("returnaction").toString());
		}
		return new Forward("/jsp/datapermission.do?pid="+pid);
	}

	
	/**
	 * Queues one logger event with a code chosen by item type: 63 for a site, 62 for a section, 61
	 * for a page. The parameters are the first name, last name and login of the user passed in,
	 * plus the item name for sections and pages; Site is tested first.
	 */
	private void logUserRemoval(Data data, User user) {
		if (data==null)
			return;
		
		if (data instanceof Site) {
			EventLog.queueLoggerEvent(63, user, new String[] {user.getFirstName(), user.getLastName(), user.getLogin()});
		}
		else if (data instanceof Section) {
			EventLog.queueLoggerEvent(62, user, new String[] {user.getFirstName(), user.getLastName(), user.getLogin(), data.getName()});
		}
		else if (data instanceof Page) {
			EventLog.queueLoggerEvent(61, user, new String[] {user.getFirstName(), user.getLastName(), user.getLogin(), data.getName()});
		}
	}
}
