/*
 * Removes the permission entries of one or more groups from a single data item and saves it. The
 * item id comes from "did", and the comma-separated group ids come from "pid". Each group is
 * removed from the item's group permission table and its name is collected for logging; for
 * sections and sites, zero flags are also set for that group on the pages through the Engine. The
 * item is then locked to the session, dropped from the session's active list and updated, and one
 * log event is queued per collected group name.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class DeletedatarightgroupAction extends Action
{
	Engine dataManager = Engine.getInstance();
	
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
        Locale locale = user.getLocale();
        // When no "did" is sent, pid stays 0; that 0 is used both for the lookup and in the
        // success url.
        long pid=0;
        		
		try {
			// get the data id and the group ids from page
			String strPid = request.getParameter("did");
			String[] multipleUserIds = TextUtils.splitCommas(request.getParameter("pid"));
	
			if (strPid!=null)
				pid = Long.parseLong(strPid);
	
			// With no group ids nothing is changed, and the method falls through to the group
			// permission page.
			if (multipleUserIds!=null && multipleUserIds.length>0) {
				long siteId = user.getSiteId();
		
				// get the data object from the database
				Data data= (dataManager.getData(pid, siteId));
		
				//remove the groups from it
				Hashtable groupSet=data.getGroupPermissions();
				ArrayList groups = new ArrayList();

				for (int i=0;i<multipleUserIds.length;i++)
				{
					// Table keys are Long, so each string id is converted; a non-numeric id throws
					// NumberFormatException here, before updateData saves anything.
					groupSet.remove(new Long	(multipleUserIds[i]));
					
					// A null group leaves that group out of the log but does not stop its removal.
					Entity parentEntity = dataManager.getGroup(Long.parseLong(multipleUserIds[i]), siteId);
					if (parentEntity!=null)
						groups.add(parentEntity.getName());
					
			        // new BitFlags(0L) passes zero flags for this group to
			        // setGroupPermissionOnPages.
			        if (data instanceof Section | data instanceof Site) //Remove group permissions to the subsections as well
			        	dataManager.setGroupPermissionOnPages((Section)data, Long.parseLong(multipleUserIds[i]), new BitFlags(0L), siteId, user.getId());
				}
				// The edited table is set back on the item before it is locked and updated.
				data.setGroupPermissions(groupSet);
				dataManager.lockEntity(data, session.getId());
				
				((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(data.getId()));
				
				//update data based on its permissions
				dataManager.updateData(data, siteId, user.getId(), session.getId());
				
				// Logging runs only after updateData returns without throwing.
				logGroupRemoval(data, user, groups);
			}
		} catch (ResourceStoreException | CacheException e) {
	        BundleCache cache=new BundleCache();
	       	String header=cache.getString(locale, "errorbox.warning_title");
			String message=cache.getString(locale, "errors.logicexception");
			ErrorBoxBean error=new ErrorBoxBean(header, message);
			session.setAttribute("hint",error);
	
			// Resource and cache failures store a generic logic-error hint and return to the page
			// named by "returnaction".
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (DatabaseException e) {
	        BundleCache cache=new BundleCache();
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"));
		} catch (NumberFormatException e) {
			BundleCache cache=new BundleCache();
	        String header=cache.getString(locale, "errorbox.warning_title");
			ErrorBoxBean error=new ErrorBoxBean(header, e.getMessage());
			session.setAttribute("hint",error);
			return new Forward(session.getAttribute("returnaction").toString());
		}
		return new Forward("/jsp/datagrouppermission.do?pid="+pid);
	}
	
	
	/**
	 * Queues one logger event per collected group name, with the code chosen by item type: 46 for
	 * a site with the group name only, 45 for a section and 44 for a page with the group name and
	 * item name. Site is tested first, so an item that matches both tests is logged with the site
	 * code; a null item or an empty list logs nothing.
	 */
	private void logGroupRemoval(Data data, User user, ArrayList groups) {
		if (data==null)
			return;
		
		if (data instanceof Site) {
			Iterator iter = groups.iterator();
			while (iter.hasNext()) 
				EventLog.queueLoggerEvent(46, user, new String[] {(String)iter.next()});
		}
		else if (data instanceof Section) {
			Iterator iter = groups.iterator();
			while (iter.hasNext()) 
				EventLog.queueLoggerEvent(45, user, new String[] {(String)iter.next(), data.getName()});
		}
		else if (data instanceof Page) {
			Iterator iter = groups.iterator();
			while (iter.hasNext()) 
				EventLog.queueLoggerEvent(44, user, new String[] {(String)iter.next(), data.getName()});
		}
	}
}
