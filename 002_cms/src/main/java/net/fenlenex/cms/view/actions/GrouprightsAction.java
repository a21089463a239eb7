/*
 * Prepares the page for editing a group's permissions. It reads the group id from "gid", loads
 * that group for the session user's site, and asks Engine for the permissions described for the
 * session user. It sorts those permissions into six vectors by each descriptor's owner id, and
 * each entry records whether the edited group holds that flag. The six lists become localized
 * PermissionGroupBean objects, stored as request attributes with the group and a page heading for
 * grouprights.jsp.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.PermissionGroupBean;
import net.fenlenex.cms.view.beans.PermissionStateBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class GrouprightsAction extends Action
{
	public GrouprightsAction()
  {
	}

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    
    Engine engine = Engine.getInstance();
    
    BundleCache resurs = new BundleCache();
		HttpSession session = request.getSession();
    // This is recorded before the gid check, so help lookups in GethelpAction resolve to the group
    // rights page even on the redirect path.
    session.setAttribute("submenu", "groupright");
    String gidstr = request.getParameter("gid");
    User user = (User) session.getAttribute("user");
    // The session must already hold a User, and its locale drives every resource bundle lookup
    // below.
    Locale loc = user.getLocale();
		if (gidstr == null){
      // With no gid the request goes back to the groups list without building any data.
      return new Forward("/jsp/groups.do");
		}else{
      Group toedit = null;
      try{
        // A non-numeric gid fails in parseLong and, like a failed lookup, becomes an ErrorForward
        // carrying the exception message.
        toedit = engine.getGroup(Long.parseLong(gidstr), user.getSiteId());
      }catch(Exception e){
        return new ErrorForward(request, e.getMessage());
      }
      // The list of permissions comes from the editing user, not from the edited group; the group
      // only supplies the checked state below.
      PermissionDescriptor[] permissions = engine.describeAllowedPermissions(user);
      toedit.getPermission();
      Vector<PermissionStateBean> adm = new Vector<PermissionStateBean>();
      Vector<PermissionStateBean> users = new Vector<PermissionStateBean>();
      Vector<PermissionStateBean> site = new Vector<PermissionStateBean>();
      Vector<PermissionStateBean> resources = new Vector<PermissionStateBean>();   
      Vector<PermissionStateBean> prof = new Vector<PermissionStateBean>();
      Vector<PermissionStateBean> messages = new Vector<PermissionStateBean>();
      // sort each permission into its group by its group flag
      for(int i = 0; i < permissions.length; i ++){
        Vector<PermissionStateBean> groupStates = null;
        // Each descriptor flag must equal one of these six values exactly. Any other value leaves
        // groupStates null when add is called.
        if(permissions[i].getOwnerId() == 41943169L)groupStates = adm;
        if(permissions[i].getOwnerId() == 753666L)groupStates = users;
        if(permissions[i].getOwnerId() == 263036L)groupStates = site;
        if(permissions[i].getOwnerId() == 2048L)groupStates = resources;
        if(permissions[i].getOwnerId() == 24576L)groupStates = prof;
        if(permissions[i].getOwnerId() == 16777216L)groupStates = messages;
        // The checked state is the edited group's own flag value for this permission.
        PermissionStateBean state = new PermissionStateBean(permissions[i].getPermissions(), permissions[i].getDescription(), toedit.getPermission().getFlagValue(permissions[i].getPermissions()));
        groupStates.add(state);
      }
      // Display order is admin, messages, users, site, resources, profile, which differs from the
      // order the vectors are declared in; each slot is filled even when its list is empty.
      PermissionGroupBean[] permissionGroups = new PermissionGroupBean[6];
      
			permissionGroups[0] = new PermissionGroupBean(resurs.getString(loc,"permissiongroup.admin"),adm.toArray(new PermissionStateBean[]{}));
			permissionGroups[1] = new PermissionGroupBean(resurs.getString(loc,"permissiongroup.messages"),messages.toArray(new PermissionStateBean[]{}));
			permissionGroups[2] =	new PermissionGroupBean(resurs.getString(loc,"permissiongroup.users"),users.toArray(new PermissionStateBean[]{}));
					  permissionGroups[3] = new PermissionGroupBean(resurs.getString(loc,"permissiongroup.site"),site.toArray(new PermissionStateBean[]{}));
      permissionGroups[4] = new PermissionGroupBean(resurs.getString(loc,"permissiongroup.resources"),resources.toArray(new PermissionStateBean[]{}));
      permissionGroups[5] = new PermissionGroupBean(resurs.getString(loc,"permissiongroup.profile"),prof.toArray(new PermissionStateBean[]{}));
			request.setAttribute("permissiongroups",permissionGroups);
      request.setAttribute("editinggroup", toedit);
      request.setAttribute("heading", new BundleCache().getString(loc,"navigation.groupright"));
    }   
    return new Forward("/jsp/grouprights.jsp");
  }
}
