/*
 * Prepares the main options page for editing a user chosen by the "uid" parameter. On first entry,
 * when no "editinguser" is in the session, it loads that user and adjusts the list of roles the
 * current user may assign; on later requests it applies the request to the session copy instead.
 * It then publishes the role ids, their localized names and the edited user's role as request
 * attributes, and stores the photo id, the edited user and the "edituser" submenu in the session.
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
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.RoleL10n;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class UsermainoptionsAction extends Action {
  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    Engine contentManager = Engine.getInstance();
    net.fenlenex.cms.view.support.EntityFormHandler edfh = new EntityFormHandler();
    HttpSession session = request.getSession();

    String suserid = null;
    // Without "uid" the request goes back to the user list; when an edit is already in progress
    // the value is not otherwise used.
    if ((suserid = request.getParameter("uid")) == null) {
      return new Forward("/jsp/users.do");
    }
    User currentUser = (User) session.getAttribute("user");
    User eUser = (User)session.getAttribute("editinguser");
    try {
      int[] availableroles = contentManager.getPrivileges(currentUser.getId());
      if (eUser==null){
        try {
          // Any failure, including a non-numeric uid, becomes an ErrorForward with the exception
          // message.
          eUser = contentManager.getUser((new Long(suserid)).longValue());
        } catch (Exception e) {
          return new ErrorForward(request, e.getMessage());
        }
        // Users in state 1 or 2 get a one-element list holding their own state; the
        // non-short-circuit | evaluates both sides but gives the same result as ||.
        if ((eUser.getPermission().getState() == 1) | (eUser.getPermission().getState() == 2)) {
          availableroles = new int[1];
          availableroles[0] = eUser.getPermission().getState();
        }
        // State 9 is appended to the current user's list, so [3, 4] becomes [3, 4, 9]; this runs
        // only on first entry.
        if (eUser.getPermission().getState() == 9) {
          int[] temp = new int[availableroles.length+1];
          System.arraycopy(availableroles, 0, temp, 0, availableroles.length);
          temp[temp.length-1] = 9;
          availableroles = temp;
        }
      } else {
        edfh.updateUserProfile(request,eUser);
      }

      request.setAttribute("availableroles", availableroles);
      RoleL10n rl10n = new RoleL10n(new Locale(currentUser.getLanguage(),""));
      // The names share indexes with availableroles, so index i in "aroledesc" describes role i in
      // "availableroles".
      String [] arolesToView = new String[availableroles.length];
      for (int i = 0; i < arolesToView.length; i++) {
        arolesToView[i] = rl10n.idToRole(availableroles[i]);
      }
      request.setAttribute("aroledesc", arolesToView);
      request.setAttribute("eurole", new Integer(eUser.getPermission().getState()));
    }catch (CacheException e) {
      return new ErrorForward(request, e.getMessage());
    } catch (DatabaseException e) {
      Log2.logError(getClass(), e);
      return new ErrorForward(request, e.getMessage());
    }
    session.setAttribute("userphoto", new Long(eUser.getPhotoId()));
    session.setAttribute("editinguser", eUser);
    session.setAttribute("submenu", "edituser");
    request.setAttribute("heading", new BundleCache().getString(currentUser.getLocale(), "navigation.userattrmain"));
    return new Forward("/jsp/usermainoptions.jsp");
  }
}
