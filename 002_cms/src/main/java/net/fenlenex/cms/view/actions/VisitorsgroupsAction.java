/*
 * Serves the visitors groups page. perform marks the visitors menu entry active and dispatches on
 * visitor_mode to handlers that list groups, list a group's visitors or areas, delete groups, or
 * change a group's area ids. Every lookup goes through the Engine with the user's site id, and
 * list handlers put the loaded entities in the request attribute list. If the main lookup or
 * update fails, the handler returns an ErrorForward carrying a localized database error text;
 * single list entries that fail are just skipped. After deleting groups or removing areas, the
 * matching list is rendered again, so it reflects the change.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.SiteArea;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Controller for the visitors groups page.
 * Values of the visitor_mode parameter:<br>
 * list - list of groups<br>
 * list2 - visitors of the group given by id<br>
 * delete_us - deletes the visitors listed in mid<br>
 * delete_ar - removes the areas listed in mid from the group id<br>
 * regions - areas of the group given by id<br>
 * add_ar - adds the area mid to the group gid<br>
 * tree - empty site areas tree<br>
 * addArrea1 - area selection for the visitor or group gid (isUser)<br>
 * Without a mode the visitors management page is shown.
 */
public class VisitorsgroupsAction extends Action {

	// parameters names
	private final String  modeParam="visitor_mode";
	
	private final String  listParam="list";
	
	private final String  list2Param="list2";

	private final static String  regionsParam="regions";
	
	private final String  deleteVisitorsParam="delete_us";
	
	private final String  deleteAreasParam="delete_ar";
	
	private final String  addAreaParam="add_ar";
	
	private final String  treeParam="tree";
	
	private final String  addAreaSelectParam="addArrea1";
 

	/**
	 * All lookups and updates here go through this engine with the current user's site id.
	 */
	Engine service = Engine.getInstance();

	BundleCache bundleCache = new BundleCache();



	public Forward perform(HttpServlet servlet,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException{
		// The session must already hold a user and a menu, or the calls below throw a
		// NullPointerException.
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		user.getLocale();
		
		MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
		menu.setActive(4);
		menu.setActiveSubmenu(1);
		session.setAttribute("submenu", "visitors");

		String mode = this.getVisitorMode(request); 
		// Unknown modes fall through to the management page, just like a missing mode.
		if(mode != null && !mode.equals("")) {
			if(mode.equals(listParam)) return this.listGroups(request, user);
			if(mode.equals(list2Param)) return this.listGroupVisitors(request, user);
			if(mode.equals(deleteVisitorsParam)) return this.deleteVisitors(request, user);
			if(mode.equals(deleteAreasParam)) return this.removeAreasFromGroup(request, user);
			if(mode.equals(regionsParam)) return this.listGroupAreas(request, user);
			if(mode.equals(addAreaParam)) return this.addAreaToGroup(request, user);
			if(mode.equals(treeParam)) return this.showEmptyTree(request, user);
			if(mode.equals(addAreaSelectParam)) return this.showAreaSelector(request, user);
		}
		// The default selection "-1" is set, as a one-element String array, only when the request
		// carries no selected parameter.
		if(request.getParameter("selected") == null) {
			request.setAttribute("selected", new String[]{"-1"});
		}
		request.setAttribute("isVisitors", new Boolean(false));
		
		return new Forward("/jsp/visitors_management.jsp");
	}

	// get mode parameter
	private String getVisitorMode(HttpServletRequest request) {
		return request.getParameter(modeParam);
	}

	// return groups
	private Forward listGroups(HttpServletRequest request, User user) {
		// Starts as an empty array; if loading fails, the method returns an error forward instead
		// of an empty list.
		VisitorsGroup[] vgs = new VisitorsGroup[0];
		try {
			vgs = service.getVisitorsGroups(user.getSiteId());
		} catch (Exception e) {
			String msg = bundleCache.getString(user.getLocale(), "errors.databaseexception");
			return new ErrorForward(request, msg);
		}
		request.setAttribute("list", vgs);
		return new Forward("/jsp/visitors_ifr_list1.jsp");
	}
	
	/**
	 * isUser equal to "true" loads gid as a visitor; any other value loads it as a visitors group.
	 * The entity is exposed as editUser only when it is found, and any failure still shows the
	 * selection page, just without it.
	 */
	private Forward showAreaSelector(HttpServletRequest request, User user) {
		String gid = request.getParameter("gid");
		String isVisUser = request.getParameter("isUser");
		if(gid != null && isVisUser != null)
		try {
			if(isVisUser.equals("true")) {
				Visitor vs = service.getVisitor(Long.parseLong(gid), user.getSiteId());
				if(vs != null) request.setAttribute("editUser", vs); 
			} else {
				VisitorsGroup vg = service.getVisitorsGroup(Long.parseLong(gid), user.getSiteId());
				if(vg != null) request.setAttribute("editUser", vg); 
			}
		} catch (Exception e){}
		return new Forward("/jsp/visitors_select_area.jsp");
	}
	
	private Forward listGroupVisitors(HttpServletRequest request, User user) {
		// Without an id parameter the page receives an empty Visitor array.
		ArrayList vids = new ArrayList();
		if(request.getParameter("id") != null) {
			VisitorsGroup vg;
			try {
				vg = service.getVisitorsGroup(Long.parseLong(request.getParameter("id")), user.getSiteId());
				if(vg != null) {
					// A visitor that is missing or fails to load is skipped, so one bad id does
					// not fail the whole list.
					for (int i = 0; i < vg.getVisitorsIds().length; i++) {
						Visitor vis;
						try{
							long vid = vg.getVisitorsIds()[i];
							vis = service.getVisitor(vid, user.getSiteId());
							if(vis != null) vids.add(vis);
						} catch (Exception e){}
					}
				}
			} catch (Exception e) {
				// Reached only when the id is not numeric or the group lookup itself throws.
				String msg = bundleCache.getString(user.getLocale(), "errors.databaseexception");
				return new ErrorForward(request, msg);
			}
		}
		request.setAttribute("list", (Visitor[])vids.toArray(new Visitor[0]));
		return new Forward("/jsp/visitors_ifr_list2.jsp");
	}
	
	private Forward deleteVisitors(HttpServletRequest request, User user) {
		if(request.getParameter("mid") != null) {
			try {
				// mid is a comma-separated id list, and each entry is deleted as a visitors group
				// on its own. A bad entry is skipped without stopping the rest, so "4,x,9" deletes
				// groups 4 and 9.
				String[] ids = TextUtils.splitCommas(request.getParameter("mid"));
				for (int i = 0; i < ids.length; i++) {
					try {
						long id = Long.parseLong(ids[i]);
						service.deleteVisitorsGroup(id, user.getSiteId());
					} catch (Exception e){}
				}
			} catch (Exception e) {
				String msg = bundleCache.getString(user.getLocale(), "errors.databaseexception");
				return new ErrorForward(request, msg);
			}
		}
		// The groups list is rendered again, whether or not mid was given.
		return this.listGroups(request, user);
	}
	
	private Forward removeAreasFromGroup(HttpServletRequest request, User user) {
		if(request.getParameter("mid") != null && request.getParameter("id") != null) {
			try {
				VisitorsGroup vg = service.getVisitorsGroup(Long.parseLong(request.getParameter("id")), user.getSiteId());
				if(vg != null) {
					String[] ids = TextUtils.splitCommas(request.getParameter("mid"));
					for (int i = 0; i < ids.length; i++) {
						try {
							// Bad entries are skipped and the group is saved once after all
							// removals, so "3,x,5" removes areas 3 and 5 in a single update.
							vg.removeSiteAreaId(Long.parseLong(ids[i]));
						} catch (Exception e) {}
					}
					service.updateVisitorsGroup(vg);
				}
			} catch (Exception e) {
				String msg = bundleCache.getString(user.getLocale(), "errors.databaseexception");
				return new ErrorForward(request, msg);
			}
		}
		// The same id parameter selects the group whose remaining areas are listed next.
		return this.listGroupAreas(request, user);
	}
	
	private Forward showEmptyTree(HttpServletRequest request, User user) {
		HttpSession session = request.getSession();
		session.setAttribute("tree", new TreeBean("emptyActions", 5, TreeBean.RSMASK_EMPTY));
		return new Forward("/jsp/tree.do");
	}


	private Forward addAreaToGroup(HttpServletRequest request, User user) {
		if(request.getParameter("mid") != null && request.getParameter("gid") != null) {
			try {
				VisitorsGroup vg = service.getVisitorsGroup(Long.parseLong(request.getParameter("gid")), user.getSiteId());
				if(vg != null) {
					// mid holds a single id, not a list. A non-numeric mid or gid throws and ends
					// on the database error forward.
					vg.addSiteAreaId(Long.parseLong(request.getParameter("mid")));
					service.updateVisitorsGroup(vg);
				}
			} catch (Exception e) {
				String msg = bundleCache.getString(user.getLocale(), "errors.databaseexception");
				return new ErrorForward(request, msg);
			}
		}
		 
		// Ends on the management page with the same defaults that perform sets.
		if(request.getParameter("selected") == null) {
			request.setAttribute("selected", new String[]{"-1"});
		}
		request.setAttribute("isVisitors", new Boolean(false));
		
		return new Forward("/jsp/visitors_management.jsp");
	}
	
	private Forward listGroupAreas(HttpServletRequest request, User user) {
		ArrayList vds = new ArrayList();
		if(request.getParameter("id") != null) {
			try {
				VisitorsGroup vg = service.getVisitorsGroup(Long.parseLong(request.getParameter("id")), user.getSiteId());
				if(vg != null) {
					// Areas that are missing or fail to load are left out rather than failing the
					// page.
					for (int i = 0; i < vg.getSiteAreasIds().length; i++) {
						SiteArea vd;
						try{
							long did = vg.getSiteAreasIds()[i];
							vd = (SiteArea)service.getEntity(did, user.getSiteId());
							if(vd != null) vds.add(vd);
						} catch (Exception e){}
					}
				}
			} catch (Exception e) {
				String msg = bundleCache.getString(user.getLocale(), "errors.databaseexception");
				return new ErrorForward(request, msg);
			}
		}
		request.setAttribute("list", (SiteArea[])vds.toArray(new SiteArea[0]));
		return new Forward("/jsp/visitors_ifr_regions.jsp");
	}
	

/**
 * Grants access only when the engine reports a permission in the given mask; any exception from
 * the check denies access.
 */
public boolean checkPermission(User user) {
    user.getPermission();
    try {
        return service.hasAnyPermission(user, 33554432L);
    } catch (Exception e) {
        return false;
    }
}

}
