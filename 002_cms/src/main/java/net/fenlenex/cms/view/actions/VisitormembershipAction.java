package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.BaseVisitor;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.SystemUser;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * An action that prepares membership state of a visitor/group.
 * 
 */
public class VisitormembershipAction extends Action {

	/**
	 * Request parameter name indicating mode of an action. 
	 */
	private final String modeParamName="visitor_mode";

	/** Value of parameter to display visitors */	
	private final String userMode="user";
	
	/** Value of parameter to display groups */	
	private final String groupMode="group";
	
	/**
	 * Internal instance of the Logic Engine.
	 */
	Engine logic=Engine.getInstance();

	/**
	 * Internal instance of the Bundle Cache.
	 */
	BundleCache bundleCache=new BundleCache();

	/**
	 * Forwards to page that allows to manage visitor/group's membership.
	 * 
	 * @param servlet Not used.
	 * @param request Parameters visitor_mode [user/group, meaning editing user - list of groups or editing group - list of visitors],
	 * 	gid [gid - id of user/group to edit].
	 * @param response Not used.
	 * @return Page associated with this action (visitors_membership.jsp).
	 */
	public Forward perform(HttpServlet servlet,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		User user=(User)request.getSession().getAttribute("user");
		Locale loc=user.getLocale();
		String mode=getMode(request);
		String idr=request.getParameter("gid");
		request.setAttribute("heading",new BundleCache().getString(loc,"navigation.membership"));		

		// Without a gid the mode is cleared, so the request falls through to the visitors list.
		if (idr==null) mode=null;

		if (mode!=null && !mode.equals("")) {
			// The "user" mode loads a visitors group and lists its visitors. The "group" mode
			// loads a visitor and lists its groups.
			if (mode.equals(userMode)) {
				request.setAttribute("isVisitors", new Boolean(true));
				return showGroupMembership(request,user);			
			} else 
			if (mode.equals(groupMode)) {
				request.setAttribute("isVisitors", new Boolean(false));
				return showVisitorMembership(request,user);			
			}
		}
		// A mode that is missing, empty or unknown ends here.
		return new Forward("/visitors.do");
	}

	private String getMode(HttpServletRequest request) {
		return request.getParameter(modeParamName);
	}

	/**
	 * Rejects a back path that contains "..", a backslash, or an encoded dot, backslash or slash
	 * (before any '?', ignoring case). In that case the fallback is returned.
	 */
	private static String backPage(String back, String fallback) {
		if (back==null) return fallback;
		int q=back.indexOf('?');
		String path=(q<0?back:back.substring(0,q)).toLowerCase(Locale.ENGLISH);
		if (path.indexOf("..")>=0 || path.indexOf('\\')>=0 || path.indexOf("%2e")>=0 || path.indexOf("%5c")>=0 || path.indexOf("%2f")>=0) return fallback;
		return back;
	}

	/**
	 * Forwards to page that allows to manage visitor's membership. In case of any failure
	 * forwards to error page.
	 * 
	 * @param user Logged user.
	 * @return Page associated with this action (visitors_membership.jsp).
	 */
	private Forward showVisitorMembership(HttpServletRequest request, User user) {
		Entity editing;
		new ArrayList<SystemUser>();
		if (request.getParameter("gid")!=null) {
			try {
				// Any exception, including a non-numeric gid, leads to the database error page.
				editing=logic.getVisitor(Long.parseLong(request.getParameter("gid")),user.getSiteId());	
				// When nothing is found, a warning hint is put in the session and the back page is
				// shown, with "visitors.do" as the fallback.
				if (editing==null) {
					HttpSession session=request.getSession();
					String title=bundleCache.getString(user.getLocale(),"errorbox.warning_title");
					String text=bundleCache.getString(user.getLocale(),"errors.entitynotfoundexception");
					session.setAttribute("hint",new ErrorBoxBean(title, text));
					String back=request.getParameter("back");
					back=backPage(back,"visitors.do");
					return new Forward("/jsp/"+back);
				}
				// "groupsin" holds the current members and "groupsout" holds everything else of
				// that kind on the site.
				request.setAttribute("groupsin",getMembers(user,(Visitor)editing,true));
				request.setAttribute("groupsout",getNonMembers(user,(Visitor)editing,true));
				request.setAttribute("editinguser",(Visitor)editing);				
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}		
		return new Forward("/jsp/visitors_membership.jsp");
	}

	/**
	 * Forwards to page that allows to manage groups membership. In case of any failure
	 * forwards to error page.
	 * 
	 * @param user Logged user.
	 * @return Page associated with this action (visitors_membership.jsp).
	 */
	private Forward showGroupMembership(HttpServletRequest request, User user) {
		Entity editing;
		new ArrayList<SystemUser>();
		if (request.getParameter("gid")!=null) {
			try {
				editing=logic.getVisitorsGroup(Long.parseLong(request.getParameter("gid")),user.getSiteId());	
				if (editing==null) {
					HttpSession session=request.getSession();
					String title=bundleCache.getString(user.getLocale(),"errorbox.warning_title");
					String text=bundleCache.getString(user.getLocale(),"errors.entitynotfoundexception");
					session.setAttribute("hint",new ErrorBoxBean(title, text));
					String back=request.getParameter("back");
					// Here the fallback page is "visitorsgroups.do".
					back=backPage(back,"visitorsgroups.do");
					return new Forward("/jsp/"+back);
				}
				request.setAttribute("groupsin",getMembers(user,(VisitorsGroup)editing,false));
				request.setAttribute("groupsout",getNonMembers(user,(VisitorsGroup)editing,false));
				request.setAttribute("editinguser",(VisitorsGroup)editing);				
			} catch (Exception e) {
				String error=bundleCache.getString(user.getLocale(),"errors.databaseexception");
				return new ErrorForward(request,error);
			}
		}		
		return new Forward("/jsp/visitors_membership.jsp");
	}

	/**
	 * Gets list of members of group/visitor.
	 * 
	 * @param user Logged user.
	 * @param editing Group or visitor.
	 * @param forvisitor If true - editing visitor, else - editing group.
	 * @return list of SystemUser
	 */
	private SystemUser[] getMembers(User user, SystemUser editing, boolean forvisitor) {
		int i;
		// Ids whose lookup throws or returns null are skipped, so the result can be shorter than
		// the id list.
		ArrayList<SystemUser> allsu=new ArrayList<SystemUser>();
		if (forvisitor) {
			for (i=0;i<((Visitor)editing).getGroupsIds().length;i++) {
				try{
					long id=((Visitor)editing).getGroupsIds()[i];
					VisitorsGroup group=logic.getVisitorsGroup(id,user.getSiteId());
					if (group!=null) allsu.add(group);
				} catch (Exception e) { };
			}
		} else {
			for (i=0;i<((VisitorsGroup)editing).getVisitorsIds().length;i++) {
				try{
					long id=((VisitorsGroup)editing).getVisitorsIds()[i];
					Visitor visitor=logic.getVisitor(id,user.getSiteId());
					if (visitor!=null) allsu.add(visitor);
				} catch (Exception e) { };
			}
		}
		return allsu.toArray(new SystemUser[0]);
	}

	/**
	 * Gets list of non-members of group/visitor.
	 * 
	 * @param user Logged user.
	 * @param editing Group or visitor.
	 * @param forvisitor If true - editing visitor, else - editing group.
	 * @return list of SystemUser
	 */
	private SystemUser[] getNonMembers(User user, SystemUser editing, boolean forvisitor) {
		int i, j;
		ArrayList<SystemUser> allsu=new ArrayList<SystemUser>();

		try {
			SystemUser [] existingMembers=new SystemUser[0];
			// The result is every entity of the opposite kind on the site minus the current
			// members, compared by id. For site ids {1,2,3} and members {2}, it gives {1,3}.
			SystemUser [] members=getMembers(user,editing,forvisitor);
		
			BaseVisitor[] all;
			if (forvisitor) {
				all=logic.getVisitorsGroups(user.getSiteId());
			} else {
				all=logic.getVisitors(user.getSiteId());
			}

			boolean mode;	
			// i runs from 1 to length, so all[i-1] covers every element exactly once.
			for (i=1;i<=all.length;i++) {
				mode=true;
				for (j=0;j<members.length;j++) {			
					if (all[i-1].getId()==members[j].getId()) {
						mode=false; break;
					}
				}
				if (mode) allsu.add(all[i-1]);	
			}
		} catch (Exception e) { throw new RuntimeException(e); };
		// If an exception occurs, it is passed on to the caller, which shows the error page.
		return allsu.toArray(new SystemUser[0]);
	}

};
