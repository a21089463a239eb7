/*
 * Serves the visitors areas page. perform reads the user and menu from the session, marks the
 * regions menu entry active, and hands the request to one private handler chosen by visitor_mode.
 * Handlers that change data load each entity through the Engine for the user's site id, save it,
 * and then redisplay a tree; parse and lookup failures are silently swallowed. showAreaRights is
 * the only handler that checks access: the area must be secure and, when a selection is given,
 * owned by the selected visitor or group, otherwise it falls back to a vetted back page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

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
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Controller for the visitors regions page.
 * Values of the visitor_mode parameter:<br>
 * tree - empty site areas tree<br>
 * change - toggles the secure flag of the area given by did<br>
 * rights - shows the rights of the secure area given by did<br>
 * in_tree / out_tree - visitors tree<br>
 * add_visitor / delete_visitor - adds or removes the area did for the visitor or group vid
 * (a leading "v" marks a visitor)<br>
 * Without a mode the regions page is shown.
 */
public class VisitorsareasAction extends Action {

	// parameters names
	private final String  modeParam="visitor_mode";
	
	private final String  treeParam="tree";
	
	private final String  changeParam="change";

	private final String  rightsParam="rights";
	
	private final String  inTreeParam="in_tree";
	
	private final String  outTreeParam="out_tree";
	
	private final String  addVisitorParam="add_visitor";

	private final String  deleteVisitorParam="delete_visitor";
 
	/**
	 * Every lookup and update in this class goes through this engine and always passes the current
	 * user's site id, so ids are resolved within one site.
	 */
	Engine service = Engine.getInstance();

	BundleCache bundleCache = new BundleCache();



	public Forward perform(HttpServlet servlet,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException{
		// The session must already hold a user and a menu; if either is missing, the calls below
		// throw a NullPointerException.
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		user.getLocale();

		MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
		menu.setActive(4);
		menu.setActiveSubmenu(4);
		session.setAttribute("submenu", "regions");

		// Modes are compared in order with exact, case-sensitive equals; a null, empty or unknown
		// mode shows the regions page.
		String mode = this.getVisitorMode(request);
		if(mode == null || mode.equals("")) return new Forward("/jsp/visitors_areas.jsp");
		if(mode.equals(treeParam)) return this.showEmptyTree(request, user);
		if(mode.equals(changeParam)) return this.toggleAreaSecure(request, user);
		if(mode.equals(rightsParam)) return this.showAreaRights(request, user);
		if(mode.equals(this.inTreeParam)) return this.showVisitorsTree(request, user, true);
		if(mode.equals(this.outTreeParam)) return this.showVisitorsTree(request, user, false);
		if(mode.equals(this.addVisitorParam)) return this.addAreaToVisitor(request, user);
		if(mode.equals(this.deleteVisitorParam)) return this.removeAreaFromVisitor(request, user);

		return new Forward("/jsp/visitors_areas.jsp");

	}


	// get mode parameter
	private String getVisitorMode(HttpServletRequest request) {
		return request.getParameter(modeParam);
	}

	private Forward showEmptyTree(HttpServletRequest request, User user) {
		HttpSession session = request.getSession();
		session.setAttribute("tree", new TreeBean("emptyActions", 5, TreeBean.RSMASK_EMPTY));
		return new Forward("/jsp/tree.do");
	}

	private Forward showVisitorsTree(HttpServletRequest request, User user, boolean mode) {
		HttpSession session = request.getSession();
		// treeMode is "in" when mode is true and "out" otherwise; the add and remove handlers
		// always pass true.
		request.setAttribute("treeMode", (mode?"in":"out"));
		session.setAttribute("tree", new TreeBean("visitorsActions", 5, TreeBean.RSMASK_EMPTY));
		return new Forward("/jsp/visitorstree.do");
	}


	private Forward showAreaRights(HttpServletRequest request, User user) {
		HttpSession session = request.getSession();
		// Without did the regions page is shown directly, not the back page.
		if(request.getParameter("did") == null) return new Forward("/jsp/visitors_areas.jsp");

		long aid = -1;

		try {
			aid = Long.parseLong(request.getParameter("did"));
			SiteArea area = (SiteArea)service.getEntity(aid, user.getSiteId());
			if(area == null) {
				// area with given id not found on this site
				String caption = bundleCache.getString(user.getLocale(), "errorbox.warning_title");
				String text = bundleCache.getString(user.getLocale(), "errors.entitynotfoundexception" );
				// The hint is stored in the session so that it outlives the forward to the back
				// page.
				session.setAttribute("hint", new ErrorBoxBean(caption, text));
				return this.forwardBack(request);
			}

			boolean aprove = false;
			String selected = request.getParameter("selected");
			String back = request.getParameter("back");

			// With no selected or no back parameter the ownership check is skipped, and the area
			// only has to be secure.
			if(selected == null || back == null) aprove = true;
			else {

				try {
					long did = Long.parseLong(selected);
					// When back equals "visitors.do", selected is treated as a visitor id; any
					// other back value treats it as a visitors group id. Example: did=7,
					// selected=3 and visitor 3 holding areas {5, 7} gives aprove true; holding
					// only {5} leaves it false.
					if(back.equals("visitors.do")) {
						Visitor visitor = service.getVisitor(did, user.getSiteId());
						if(visitor != null) {
							long vids[] = visitor.getSiteAreasIds();
							for (int i = 0; i < vids.length; i++) {
								if(vids[i] == aid) { aprove = true; break;}
							}
						}
					} else {
						VisitorsGroup grp = service.getVisitorsGroup(did, user.getSiteId());
						if(grp != null) {
							long vids[] = grp.getSiteAreasIds();
							for (int i = 0; i < vids.length; i++) {
								if(vids[i] == aid) { aprove = true; break;}
							}

						}
					}
				} catch (Exception e) {
					// Any parse or lookup failure in the ownership check denies access instead of
					// aborting the request.
					aprove = false;
				}

			}
			// An unsecured area and an unowned one both send the user back without showing the
			// rights page.
			if(!area.isSecure() || !aprove) {
				return this.forwardBack(request);
			}
			request.setAttribute("editingarea", area);
		} catch (Exception e) {
			// invalid parameter or failed lookup
			return this.forwardBack(request);
		}

		return new Forward("/jsp/visitors_area_rights.jsp");
	}

	private Forward forwardBack(HttpServletRequest request) {
		String backPage = request.getParameter("back");
		// The back value is used as a page under /jsp/ only if isJspPage accepts it; null or
		// rejected values fall back to visitors.do.
		if(backPage == null || !this.isJspPage(backPage)) backPage = "visitors.do";
		return new Forward("/jsp/"+backPage);
	}

	/**
	 * First cuts any query string at the first '?'. It then rejects a path containing a backslash
	 * or '%', or any slash-separated segment equal to "." or ".." once everything from ';' onward
	 * is stripped. Examples: "visitors.do?x=1" passes, while "../x.jsp" and "a/..;p/b" fail.
	 */
	private boolean isJspPage(String page) {
		int q = page.indexOf('?');
		String path = (q >= 0) ? page.substring(0, q) : page;
		if(path.indexOf('\\') >= 0 || path.indexOf('%') >= 0) return false;
		String[] parts = path.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int sc = part.indexOf(';');
			if(sc >= 0) part = part.substring(0, sc);
			if(part.equals(".") || part.equals("..")) return false;
		}
		return true;
	}


	private Forward toggleAreaSecure(HttpServletRequest request, User user) {
		HttpSession session = request.getSession();
		if(request.getParameter("did") == null) return this.showEmptyTree(request, user);

		long aid = -1;
		try {
			// An unparsable did leaves aid at -1, and that value is then looked up like any other
			// id.
			aid = Long.parseLong(request.getParameter("did"));
		} catch (NumberFormatException e){}

		try {
			SiteArea area = (SiteArea)service.getEntity(aid, user.getSiteId());
			if(area != null) {
				area.setSecure(!area.isSecure());
				service.updateData(area, user.getSiteId(), user.getId(), session.getId());
				// The raw did goes back to the tree as a one-element String array: under id for a
				// section, under rid otherwise.
				if(area.isSection()) request.setAttribute("id", new String[] {request.getParameter("did")});
				else request.setAttribute("rid", new String[] {request.getParameter("did")});
			}
		} catch (Exception e){/*skip*/}
		// Reached whether or not the toggle succeeded.
		return this.showEmptyTree(request, user);
	}

	private Forward removeAreaFromVisitor(HttpServletRequest request, User user) {
		// Both vid and did are required; otherwise the visitors tree is shown again with no
		// change.
		if(request.getParameter("vid") == null || request.getParameter("did") == null) return this.showVisitorsTree(request, user, true);
		long aid = -1;
		long vid = -1;
		boolean visitor = false;
		String visitorId = request.getParameter("vid");
		if(visitorId.startsWith("v")) visitor = true;
		// The first character is always dropped, whatever it is. "v12" gives visitor 12 and "g12"
		// gives group 12; an empty vid gives an empty string, whose parse then fails.
		String idv = visitorId.substring(Math.min(1, visitorId.length()), visitorId.length());
		try {
			aid = Long.parseLong(request.getParameter("did"));
			// If a parse fails, the unparsed id stays -1 and the lookups below still run with it.
			vid = Long.parseLong(idv);
		} catch (Exception e){}

		try {
			SiteArea area = (SiteArea)service.getEntity(aid, user.getSiteId());
			if(area != null) {
				if(visitor) {
					Visitor vis = service.getVisitor(vid, user.getSiteId());
					if(vis != null) {
						// The id removed comes from the loaded area, so it is only removed when
						// that area exists on this site.
						vis.removeSiteAreaId(area.getId());
						service.updateVisitor(vis);
					}
				} else {
					VisitorsGroup vg = service.getVisitorsGroup(vid, user.getSiteId());
					if(vg != null) {
						vg.removeSiteAreaId(area.getId());
						service.updateVisitorsGroup(vg);
					}
				}
			}
		} catch (Exception e){/*skip*/}
		return this.showVisitorsTree(request, user, true);
	}

	/**
	 * Follows the same prefix and parsing rules as removeAreaFromVisitor but adds the area id;
	 * nothing changes if the area or the owner is not found.
	 */
	private Forward addAreaToVisitor(HttpServletRequest request, User user) {
		if(request.getParameter("vid") == null || request.getParameter("did") == null) return this.showVisitorsTree(request, user, true);
		long aid = -1;
		long vid = -1;
		boolean visitor = false;
		String visitorId = request.getParameter("vid");
		if(visitorId.startsWith("v")) visitor = true;
		String idv = visitorId.substring(Math.min(1, visitorId.length()), visitorId.length());
		try {
			aid = Long.parseLong(request.getParameter("did"));
			vid = Long.parseLong(idv);
		} catch (Exception e){}

		try {
			SiteArea area = (SiteArea)service.getEntity(aid, user.getSiteId());
			if(area != null) {
				if(visitor) {
					Visitor vis = service.getVisitor(vid, user.getSiteId());
					if(vis != null) {
						vis.addSiteAreaId(area.getId());
						service.updateVisitor(vis);
					}
				} else {
					VisitorsGroup vg = service.getVisitorsGroup(vid, user.getSiteId());
					if(vg != null) {
						vg.addSiteAreaId(area.getId());
						service.updateVisitorsGroup(vg);
					}
				}
			}
		} catch (Exception e){/*skip*/}
		return this.showVisitorsTree(request, user, true);
	}


/**
 * Grants access only when the engine reports that the user holds a permission in the given mask;
 * any exception from the check denies access.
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
