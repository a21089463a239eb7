/*
 * Prepares the page for editing a user's group memberships. The user named by "uid" is loaded
 * through the engine. The page then gets the groups that user is in, the groups they are not in,
 * the user itself and a localised heading. A missing id sends the request to the user list, and an
 * unknown user shows a warning and returns to the stored return action.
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
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class MembershipAction extends Action {
  
  private Engine logic = Engine.getInstance();
  
  public Forward perform(HttpServlet servlet, HttpServletRequest request, 
      HttpServletResponse response) throws IOException, ServletException {

    HttpSession session = request.getSession();    
    session.setAttribute("submenu", "membership");

    String uid = request.getParameter("uid");
    
    User usr = (User)session.getAttribute("user");
    // Only the language is used, with an empty country, so every bundle lookup here is
    // language-level.
    Locale thisLocale = new Locale(usr.getLanguage(), "");

    if(uid == null)
      return new Forward("/jsp/users.do");

    User editUser = null;

    try {
      
      try {
        // uid must be a decimal long; a CacheException here is treated as the user not existing.
        editUser = logic.getUser(new Long(uid).longValue());
      }
      catch(CacheException cex) {
        // The user to edit was not found
        BundleCache bundleCache = new BundleCache();
              
        session.setAttribute("hint", 
          new ErrorBoxBean(bundleCache.getString(thisLocale, 
              "errorbox.warning_title"), 
          bundleCache.getString(thisLocale, 
              "errors.entitynotfoundexception")));

      
        // The return target comes from the session attribute "returnaction", set by other actions.
        return new Forward(session.getAttribute("returnaction").toString());
      }
     
      Group[] UserGroups = logic.getUserGroups(editUser.getId(), editUser.getSiteId());
      // The not-in list is computed for the edited user's site but also receives the logged-in
      // user's id as its first argument.
      Group[] AllGroups = logic.getGroupsNotIn(usr.getId(), editUser.getId(),
          editUser.getSiteId());

      request.setAttribute("groupsin", UserGroups);
      request.setAttribute("groupsout", AllGroups);
      request.setAttribute("editinguser", editUser);
      request.setAttribute("heading", (new BundleCache())
          .getString(thisLocale, "navigation.membership"));

    }
    catch(DatabaseException ex) {

      // A database failure in any lookup above goes to the error page instead of the membership
      // page.
      BundleCache bundleCache = new BundleCache();
                  
      return new ErrorForward(request, bundleCache.getString(thisLocale, 
          "errors.databaseexception"));
    }
    
    return new Forward("/jsp/membership.jsp");
  }
}
