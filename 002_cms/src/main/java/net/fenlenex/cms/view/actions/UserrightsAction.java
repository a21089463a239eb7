/*
 * Builds the permission-editing view for one user chosen by the "uid" request parameter. perform
 * loads that user through the Engine and asks the Engine for the permission descriptors allowed
 * for the logged-in session user. It sorts those descriptors into six groups by owner id and
 * records, for each one, the level the edited user currently holds. The grouped beans, the edited
 * user and a localized heading go on the request for userrights.jsp. Without a uid it falls back
 * to the user list, and a failed lookup returns to the session's "returnaction" path with a hint
 * box.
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

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PermissionGroupBean;
import net.fenlenex.cms.view.beans.PermissionStateBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class UserrightsAction extends Action
{
  public Forward perform(HttpServlet pServlet, HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws IOException, ServletException
  {
    HttpSession ses = pRequest.getSession();
    Engine core = Engine.getInstance();
    BundleCache bundleCache = new BundleCache();
    String uid;
    User user;
    Locale locale;

    // The submenu marker is stored before any early return, so it is set on every path out of this
    // method, including the redirect to the user list.
    ses.setAttribute("submenu", "userright");
    uid = pRequest.getParameter("uid");
    user = (User)ses.getAttribute("user");
    // The locale is built from the session user's language code with an empty country, so this
    // action requires the session to hold a logged-in "user".
    locale = new Locale(user.getLanguage(), "");

    if (uid == null)
      return new Forward("/jsp/users.do");

    User euser = null;
    try
    {
      // uid is parsed as a long, so a non-numeric value raises NumberFormatException; the generic
      // catch below turns that into an error page showing the exception message.
      euser = core.getUser(new Long(uid).longValue());
    }
    catch(CacheException ex)
    {
      // A cache miss means the user does not exist. A warning hint is stored in the session, and
      // control goes back to the "returnaction" path an earlier action stored, such as
      // "/jsp/users.do" set by UsersAction.
      BundleCache bundleCache2 = new BundleCache();
      ErrorBoxBean eb = new ErrorBoxBean(bundleCache2.getString(new Locale(user.getLanguage(), ""), "errorbox.warning_title"),
                                              bundleCache2.getString(new Locale(user.getLanguage(), ""), "errors.entitynotfoundexception"));
      ses.setAttribute("hint", eb);
      String path = ses.getAttribute("returnaction").toString();
      return new Forward(path);
    }
    catch(Exception ex2)
    {
      return new ErrorForward(pRequest, ex2.getMessage());
    }

    // The descriptor list comes from the session user, while the edited user supplies only the
    // current level for each descriptor's permissions.
    PermissionDescriptor[] descriptors = core.describeAllowedPermissions(user);
    euser.getPermission();

    Vector adminState = new Vector();
    Vector usersState = new Vector();
    Vector siteState = new Vector();
    Vector resState = new Vector();
    Vector profileState = new Vector();
    Vector msgState = new Vector();
    // sort the descriptors into their permission groups
    for(int i = 0; i < descriptors.length; i++)
    {
      // Each descriptor is placed in the group whose owner id it equals. The six ids are distinct,
      // so at most one of the separate if tests matches.
      Vector state = null;
      if (descriptors[i].getOwnerId() == 41943169L)
        state = adminState;
      if (descriptors[i].getOwnerId() == 753666L)
        state = usersState;
      if (descriptors[i].getOwnerId() == 263036L)
        state = siteState;
      if (descriptors[i].getOwnerId() == 2048L)
        state = resState;
      if (descriptors[i].getOwnerId() == 24576L)
        state = profileState;
      if (descriptors[i].getOwnerId() == 16777216L)
        state = msgState;
      // Each bean carries the descriptor's permission value, its description, and the level the
      // edited user holds for that value.
      state.add(new PermissionStateBean(descriptors[i].getPermissions(), descriptors[i].getDescription(), euser.getPermission().getLevel(descriptors[i].getPermissions())));
    }

    // Groups are emitted in a fixed display order (admin, messages, users, site, resources,
    // profile) that differs from the order the vectors are declared in. Each title comes from the
    // bundle, and a group with no descriptors still appears as a zero-length array.
    pRequest.setAttribute("permissiongroups", new PermissionGroupBean[] {
                                              new PermissionGroupBean(bundleCache.getString(locale, "permissiongroup.admin"), (PermissionStateBean[])adminState.toArray(new PermissionStateBean[0])),
                                              new PermissionGroupBean(bundleCache.getString(locale, "permissiongroup.messages"), (PermissionStateBean[])msgState.toArray(new PermissionStateBean[0])),
                                              new PermissionGroupBean(bundleCache.getString(locale, "permissiongroup.users"), (PermissionStateBean[])usersState.toArray(new PermissionStateBean[0])),
                                              new PermissionGroupBean(bundleCache.getString(locale, "permissiongroup.site"), (PermissionStateBean[])siteState.toArray(new PermissionStateBean[0])),
                                              new PermissionGroupBean(bundleCache.getString(locale, "permissiongroup.resources"), (PermissionStateBean[])resState.toArray(new PermissionStateBean[0])),
                                              new PermissionGroupBean(bundleCache.getString(locale, "permissiongroup.profile"), (PermissionStateBean[])profileState.toArray(new PermissionStateBean[0]))});

    pRequest.setAttribute("editinguser", euser);
    pRequest.setAttribute("heading", new BundleCache().getString(locale, "navigation.userrights"));

    return new Forward("/jsp/userrights.jsp");
  }
}
