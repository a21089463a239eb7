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
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * An action that prepares list of visitors registered in the portal.
 * @see net.fenlenex.cms.view.controller.Action
 * 
 */
public class VisitorsAction extends Action {

	/**
	 * Parameter name indicating mode of an action. 
	 */
	private final String modeParamName="visitor_mode";

	/** Display all users. */	
	private final String listMode="list";
	
	/** Display visitor's groups. */	
	private final String list2Mode="list2";
	/** Display visitor's areas. */	
	private static final String regionsMode="regions";

	/** Delete marked users. */	
	private final String deleteUsersMode="delete_us";
	
	/** Add an area to a visitor. */	
	private final String addAreaMode="add_ar";	

	/** Delete marked areas. */	
	private final String deleteAreaMode="delete_ar";	

	/** Display site tree. */	
	private final String treeMode="tree";	

	/** Prepare form to select area (to add to visitor). */	
	private final String addAreaEditMode="addArrea1";	
	
	/**
	 * Internal Logic Engine instance.
	 */
	Engine logic=Engine.getInstance();

	/**
	 * Internal Bundle Cache instance.
	 */
	BundleCache bundleCache=new BundleCache();


	/**
	 * Runs process that prepares list of visitors registered in the portal.
	 * 
	 * @param servlet Not used.
	 * @param request Parameter visitor_mode - mode of request.
	 * @param response Not used.
	 * @return Page associated with this action (visitors_management.jsp). In case of any failure
	 * forwards to error page.
	 */
	public Forward perform(HttpServlet servlet,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HttpSession session=request.getSession();
		User user=(User)session.getAttribute("user");
		user.getLocale();

		MainMenuBean menu=(MainMenuBean)session.getAttribute("menu");
		// The menu state is set on every request, before dispatching, including for modes that
		// return list pages.
		menu.setActive(4);
		menu.setActiveSubmenu(2);
		session.setAttribute("submenu","visitors");

		String mode=getMode(request);
		
		// Mode values are matched exactly. An empty or unknown mode shows the management page.
		if (mode!=null && !mode.equals("")) {
			if (mode.equals(listMode)) {
				return listVisitors(request,user);
			} else if (mode.equals(list2Mode)) {
				return listVisitorGroups(request,user);
			} else if (mode.equals(deleteUsersMode)) {
				return deleteVisitors(request,user);
			} else if (mode.equals(deleteAreaMode)) {
				return deleteAreas(request,user);
			} else if (mode.equals(regionsMode)) {
				return listVisitorAreas(request,user);
			} else	if (mode.equals(addAreaMode)) {		
				return addAreaToVisitor(request,user);
			} else	if (mode.equals(treeMode)) {		
				return showTree(request,user);
			} else	if (mode.equals(addAreaEditMode)) {		
				return prepareAreaSelect(request,user);
			}
		}

		// The page always receives a "selected" attribute. Without the parameter, it is the single
		// value "-1".
		if (request.getParameter("selected")==null) {
			request.setAttribute("selected",new String[]{"-1"});
		}
		
		/* Just set the page mode. */
		request.setAttribute("isVisitors", new Boolean(true));
		return new Forward("/jsp/visitors_management.jsp");
	}

	/**
	 * Runs process of preparing page with form that allows to pick an SiteArea to add
	 * a visitor/group to.
	 * 
	 * @param request Parameters gid [gid of visitor/group to which add are] and isUser [user mode].
	 * @param user Logged user.
	 * @return Page that allows to select an area.
	 */
	private Forward prepareAreaSelect(HttpServletRequest request, User user) {
		String id=request.getParameter("gid");
		String isUser=request.getParameter("isUser");
		if (id!=null && isUser!=null) {
			try {
				// Only the exact value "true" selects a visitor. Any other value looks up a group.
				if (isUser.equals("true")) {
					Visitor list=logic.getVisitor(Long.parseLong(id),user.getSiteId());
					if (list!=null) request.setAttribute("editUser",list);
				} else {
					VisitorsGroup list=logic.getVisitorsGroup(Long.parseLong(id),user.getSiteId());
					if (list!=null) request.setAttribute("editUser",list);
				}
			} catch (Exception e) { };	
		}		
		// Lookup failures are ignored, and the page is then shown without an "editUser" attribute.
		return new Forward("/jsp/visitors_select_area.jsp");
	}


	/**
	 * Gets mode of the page from the mode request parameter.
	 */
	private String getMode(HttpServletRequest request) {
		return request.getParameter(modeParamName);
	}

	/**
	 * Gets list of all visitors registered in the portal and forwards to page that displays them.
	 * 
	 * @param user Logged user.
	 * @return Page that displays the visitors (visitors_ifr_list1.jsp). In case of any failure
	 * forwards to error page.
	 */
	private Forward listVisitors(HttpServletRequest request, User user) {
		Visitor [] list=new Visitor[0];
		try {
			// A failure shows the error page rather than an empty list.
			list=logic.getVisitors(user.getSiteId());	
		} catch (Exception e) {
			String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
			return new ErrorForward(request,error);
		}
		request.setAttribute("list",list);	
		return new Forward("/jsp/visitors_ifr_list1.jsp");
	}

	/**
	 * Entry to tree page
	 */
	private Forward showTree(HttpServletRequest request, User user) {
		// The new tree replaces any tree already stored in the session.
		request.getSession().setAttribute("tree",new TreeBean("emptyActions",
			5,
			TreeBean.RSMASK_EMPTY));
		return new Forward("/jsp/tree.do");
	}


	/**
	 * Removes all marked SiteAreas from the visitor and forwards to page that displays the visitor's areas.
	 * 
	 * @param request Parameters mid [ids of marked areas], id [id of visitor].
	 * @param user Logged user.
	 * @return Page that displays the visitor's areas (visitors_ifr_regions.jsp). In case of any failure
	 * forwards to error page.
	 */
	private Forward deleteAreas(HttpServletRequest request, User user) {
		/* Delete marked elements */
		Visitor editing;
		if (request.getParameter("mid")!=null && request.getParameter("id")!=null) {
			try {				
				editing=logic.getVisitor(Long.parseLong(request.getParameter("id")),user.getSiteId());	
				if (editing!=null) {
					// "mid" is a comma-separated id list. An entry that fails to parse or remove
					// is skipped without stopping the others.
					String [] selected=TextUtils.splitCommas(request.getParameter("mid"));
					for (int i=0;i<selected.length;i++) {
						try {
							editing.removeSiteAreaId(Long.parseLong(selected[i]));
						} catch (Exception e1) {}
					}
					// The visitor is saved once, after all removals. A failure here leads to the
					// error page.
					logic.updateVisitor(editing);
				};
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}		
		// The same "id" parameter is used to show the visitor's remaining areas.
		return listVisitorAreas(request,user);
	}

	/**
	 * Adds a SiteArea to the visitor and forwards to the visitors management page.
	 * 
	 * @param request Parameters mid [id of the area], gid [id of visitor].
	 * @param user Logged user.
	 * @return Page associated with this action (visitors_management.jsp). In case of any failure
	 * forwards to error page.
	 */
	private Forward addAreaToVisitor(HttpServletRequest request, User user) {
		/* Add the area */
		Visitor editing;
		// Unlike deleteAreas, this method takes the visitor id from "gid", not "id".
		if (request.getParameter("mid")!=null && request.getParameter("gid")!=null) {
			try {				
				editing=logic.getVisitor(Long.parseLong(request.getParameter("gid")),user.getSiteId());	
				// A non-numeric "mid" throws here and leads to the database error page.
				if (editing!=null) {
					editing.addSiteAreaId(Long.parseLong(request.getParameter("mid")));
					logic.updateVisitor(editing);
				};
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}		
		// This sets the same defaults as perform before showing the management page.
		if (request.getParameter("selected")==null) {
			request.setAttribute("selected",new String[]{"-1"});
		}
		request.setAttribute("isVisitors", new Boolean(true));
		return new Forward("/jsp/visitors_management.jsp");		
	}


	/**
	 * Gets list of all SiteAreas assigned to given visitor and forwards to page that displays them.
	 * 
	 * @param request Parameter id [id of visitor to which the SiteAreas are assigned].
	 * @param user Logged user.
	 * @return Page that displays the areas (visitors_ifr_regions.jsp). In case of any failure
	 * forwards to error page.
	 */
	private Forward listVisitorAreas(HttpServletRequest request, User user) {
		ArrayList<SiteArea> result=new ArrayList<SiteArea>();
		// Without an "id" parameter, the page gets an empty list.
		if (request.getParameter("id")!=null) {
			try {
				Visitor visitor=logic.getVisitor(Long.parseLong(request.getParameter("id")),user.getSiteId());	
				if (visitor!=null) {
					for (int i=0;i<visitor.getSiteAreasIds().length;i++) {
						try{
							long id=visitor.getSiteAreasIds()[i];
							// Areas whose lookup throws or returns null are left out of the list.
							SiteArea area=(SiteArea)logic.getEntity(id,user.getSiteId());
							if (area!=null) result.add(area);
						} catch (Exception e) { };
					}
				}
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}
		request.setAttribute("list",result.toArray(new SiteArea[0]));
		return new Forward("/jsp/visitors_ifr_regions.jsp");
	}

	/**
	 * Gets list of all visitor's groups the visitor is assigned to and forwards to page that displays them.
	 * 
	 * @param request Parameter id [id of visitor].
	 * @param user Logged user.
	 * @return Page that displays the groups (visitors_ifr_list2.jsp). In case of any failure
	 * forwards to error page.
	 */
	private Forward listVisitorGroups(HttpServletRequest request, User user) {
		ArrayList<VisitorsGroup> result=new ArrayList<VisitorsGroup>();
		if (request.getParameter("id")!=null) {
			try {
				Visitor visitor=logic.getVisitor(Long.parseLong(request.getParameter("id")),user.getSiteId());	
				if (visitor!=null) {
					for (int i=0;i<visitor.getGroupsIds().length;i++) {
						try{
							long id=visitor.getGroupsIds()[i];
							VisitorsGroup group=logic.getVisitorsGroup(id,user.getSiteId());
							if (group!=null) result.add(group);
						} catch (Exception e) { };
					}
				}
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}
		request.setAttribute("list",result.toArray(new VisitorsGroup[0]));
		return new Forward("/jsp/visitors_ifr_list2.jsp");
	}


	/**
	 * Deletes all marked visitors and forwards to page that displays list of all visitors registered in the portal.
	 * 
	 * @param request Parameters mid [ids of marked visitors].
	 * @param user Logged user.
	 * @return Page that displays the visitors (visitors_ifr_list1.jsp). In case of any failure
	 * forwards to error page.
	 */
	private Forward deleteVisitors(HttpServletRequest request, User user) {
		/* Delete marked elements */
		if (request.getParameter("mid")!=null) {
			try {
				// Each id is deleted independently. A bad or failing id is skipped, and earlier
				// deletions stand.
				String [] selected=TextUtils.splitCommas(request.getParameter("mid"));
				for (int i=0;i<selected.length;i++) {
					try {
						long idr=Long.parseLong(selected[i]);
						logic.removeVisitor(idr,user.getSiteId());
					} catch (Exception e) {}
				}
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}		
		// The list is reloaded after deletion, so it shows the current state.
		return listVisitors(request,user);
	}


	/**
	 * Checks the user's permission.
	 * 
	 * @return True if user has permission, else returns false.
	 */
	public boolean checkPermission(User user) {
		user.getPermission();
		// Any exception from the permission check counts as no permission.
		try {
			return logic.hasAnyPermission(user,33554432L);
		} catch (Exception e) {
		}
		return false;
	}

};
