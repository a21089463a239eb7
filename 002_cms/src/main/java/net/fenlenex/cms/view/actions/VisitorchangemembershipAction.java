/*
 * Saves the membership chosen on the membership form. For a visitor it replaces the visitor's
 * group ids, and for a group it replaces the group's visitor ids. perform loads the entity and
 * clears its current ids. It adds the submitted ones, locks and stores the entity, and queues a
 * module event and a logger event that describe the new members. describeMembers builds the member
 * text for the logger event, and backPage screens the return page. perform is synchronized, so one
 * instance handles one save at a time.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * An action that changes visitor's membership. This action is invoked after form in "visitors_membership.jsp" 
 * with the editing user is completed.
 * 
 */
public class VisitorchangemembershipAction extends Action {

	/**
	 * An instance of the Logic Engine.
	 */
	Engine logic=Engine.getInstance();

	/**
	 * Modifies user/group membership.
	 * 
	 * @param servlet Servlet whose context gives the real path passed to the event log.
	 * @param request Parameters uid [uid of editing user/group], groupsin [ids of members (visitors' groups),
	 * 	mode [user/group, meaning editing user - list of groups or editing group - list of visitors],
	 * 	back [page to return after action ends].
	 * @param response Not used.
	 * @return Error page in case of failure or page specified in parameter back.
	 */
	public synchronized Forward perform(HttpServlet servlet,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {		
		BundleCache bc=new BundleCache();
		HttpSession session=request.getSession();
		User user=(User)session.getAttribute("user");
		Locale loc=user.getLocale();	
		
		String idr=request.getParameter("uid");
		String [] groupsin=request.getParameterValues("groupsin");
		String mode=request.getParameter("mode");
		String back=request.getParameter("back");
		// Any path that backPage rejects becomes "visitors.do". The result is appended to "/jsp/"
		// at the end.
		back=backPage(back,"visitors.do");
		// When no box is checked, no groupsin values are sent, and the empty array saves the
		// entity with no members.
		if (groupsin==null) groupsin=new String[0];
		// Without a mode nothing is loaded or changed, and the request forwards straight to the
		// back page.
		if (mode!=null) {
			Entity editinguser=null;		
			// Any mode other than "user" is handled as group mode.
			boolean visitors=mode.equals("user");
			try {
				// A missing or non-numeric uid makes the Long constructor throw
				// NumberFormatException, and its message is shown on the error page.
				if (visitors) editinguser=logic.getVisitor(new Long(idr).longValue(),user.getSiteId());
				else editinguser=logic.getVisitorsGroup(new Long(idr).longValue(),user.getSiteId());
			} catch(DatabaseException e) { 
				return new ErrorForward(request,bc.getString(loc,"errors.databaseexception"));
			} catch (NumberFormatException ne) {
				return new ErrorForward(request,ne.getMessage());
			};
			// An entity that is not found is left untouched, and the request falls through to the
			// back page.
			if (editinguser==null) ; else {
				// All current ids are removed before the submitted ones are added, so the stored
				// set ends up matching the form rather than being merged with it.
				long[] groups=new long[0];
				if (visitors) groups=((Visitor)editinguser).getGroupsIds();
				else groups=((VisitorsGroup)editinguser).getVisitorsIds();
				for (int i=0;i<groups.length;i++) {
					if (visitors) ((Visitor)editinguser).removeGroupId(groups[i]);
					else ((VisitorsGroup)editinguser).removeVisitorId(groups[i]);
				}				
				for (int i=0;i<groupsin.length;i++) 
					try {
						// A non-numeric id stops the action before saving. It stores a warning
						// hint in the session and forwards to the session's returnaction.
						if (visitors) ((Visitor)editinguser).addGroupId(new Long(groupsin[i]));
						else ((VisitorsGroup)editinguser).addVisitorId(new Long(groupsin[i]));
					} catch (NumberFormatException ne) {
						/* It should not happen */
						session.setAttribute("hint",new ErrorBoxBean(bc.getString(loc,"errorbox.warning_title"),ne.getMessage()));
						return new Forward(session.getAttribute("returnaction").toString());
					};
				try {
					// The entity is locked under this session's id, and its id is then dropped
					// from the session listener's list before the update.
					logic.lockEntity(editinguser,session.getId());
					((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(editinguser.getId()));
					try {
						// Generic and validation exceptions from the save lead to the error page,
						// so no events are queued.
						if (visitors) logic.updateVisitor((Visitor)editinguser);
						else logic.updateVisitorsGroup((VisitorsGroup)editinguser);
					} catch (GenericException z) { /* should not happen */
						return new ErrorForward(request,bc.getString(loc,"errors.groupwithnamexists"));
					} catch (ValidationException v) {
						return new ErrorForward(request,bc.getString(loc,"errors.guestexists"));
					};

					// The site is read only for its language, which goes to the module event.
					Site site=logic.getSite(user.getSiteId());
					String members="";

					if (visitors) {
						EventLog.queueModuleEvent(99, user.getSiteId(), editinguser.getId(), user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
						members=describeMembers(((Visitor)editinguser).getGroupsIds(),site.getId(),visitors);
						// exists is 1 when at least one member name was built and -1 otherwise.
						// The visitor event takes first name, last name, exists, members and
						// login, in that order.
						Integer exists=members.length()>0?new Integer(1):new Integer(-1);
						EventLog.queueLoggerEvent(99,user,new Object[] {
													((Visitor)editinguser).getFirstName(),
													((Visitor)editinguser).getLastName(),
													exists,
													members,
													((Visitor)editinguser).getLogin()
													});								
					} else {
						EventLog.queueModuleEvent(99, user.getSiteId(), editinguser.getId(), user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
						members=describeMembers(((VisitorsGroup)editinguser).getVisitorsIds(),site.getId(),visitors);
						Integer exists=members.length()>0?new Integer(1):new Integer(-1);
						// The group event takes a different order from the visitor event: name,
						// members, then exists.
						EventLog.queueLoggerEvent(99,user,new Object[] {
													editinguser.getName(),
													members,
													exists
													});
					}

				} catch (DatabaseException e) { 
					// A database failure in the lock, the update or the site lookup leads to the
					// error page, with the session's returnaction as the way back.
					return new ErrorForward(request,bc.getString(loc,"errors.databaseexception"),session.getAttribute("returnaction").toString());
				};
			}
		}		
		return new Forward("/jsp/"+back);
	}

	/**
	 * Only the part before '?' is checked, and it is lowercased so that encoded forms in either
	 * case match. For example, "list.do?a=.." passes, while "../x.jsp" or "a%2Fb.jsp" returns the
	 * fallback.
	 */
	private static String backPage(String back, String fallback) {
		if (back==null) return fallback;
		int q=back.indexOf('?');
		String path=(q<0?back:back.substring(0,q)).toLowerCase(Locale.ENGLISH);
		if (path.indexOf("..")>=0 || path.indexOf('\\')>=0 || path.indexOf("%2e")>=0 || path.indexOf("%5c")>=0 || path.indexOf("%2f")>=0) return fallback;
		return back;
	}

	/**
	 * When visitors is true, the ids are groups and each entry is the group's name. Otherwise each
	 * entry is "First Last (login)". Entries are joined with ", ", so two groups A and B give "A,
	 * B".
	 */
	private String describeMembers(long[] members, long site, boolean visitors) {
		int i; 
		StringBuffer ret=new StringBuffer();
		// This early return is needed because the final step reads members[i] and would fail on an
		// empty array.
		if (members.length==0) return ""; 

		// The loop stops one element short so that the last entry gets no trailing separator.
		// Afterwards i equals length-1.
		for (i=0;i<members.length-1;i++) {
			try {
				if (visitors) {
					ret.append(logic.getVisitorsGroup(members[i],site).getName());
					ret.append(", ");
				} else {
					Visitor visitor=logic.getVisitor(members[i],site);
					ret.append(visitor.getFirstName());
					ret.append(" ");
					ret.append(visitor.getLastName());
					ret.append(" (");
					ret.append(visitor.getLogin());
					ret.append("), ");
				}
			} catch (DatabaseException z) { /* should not happen */}
		}
		try {
			if (visitors) {
				ret.append(logic.getVisitorsGroup(members[i],site).getName());
			} else {
				Visitor visitor=logic.getVisitor(members[i],site);
				ret.append(visitor.getFirstName());
				ret.append(" ");
				ret.append(visitor.getLastName());
				ret.append(" (");
				ret.append(visitor.getLogin());
				ret.append(")");
			}
		} catch (DatabaseException z) { /* should not happen */
		}
		return ret.toString();
	}

};
