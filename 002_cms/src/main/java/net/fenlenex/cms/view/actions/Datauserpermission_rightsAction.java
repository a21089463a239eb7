/*
 * Shows, and on request changes, the allow and deny rights of one user in the "userPermission"
 * list that the user permission action stored in the session. The index comes from the "id"
 * parameter, or defaults to the first entry marked for display. An index that is hidden or out of
 * range selects nothing, which is recorded as -1. With a "change" parameter, the target user and
 * the item are reloaded, each described permission is set into a FlagPair from "e<flag>" and
 * "d<flag>" parameters, and the entry is replaced. The selected entry's state, or an empty array,
 * goes to the request as "item".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PermissionStateBean;
import net.fenlenex.cms.view.beans.UserInfoAndPermission;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * This action class manage users' rights for a section or page
 *
 */
public class Datauserpermission_rightsAction extends Action
{
  /**
   * Perfom action of the changing rights for user
   */
  public Forward perform(HttpServlet servlet,
                        HttpServletRequest request,
                        HttpServletResponse response)
      throws IOException, ServletException {

    HttpSession session = request.getSession();

    User user = (User)session.getAttribute("user");

    Locale locale=user.getLocale();

    try {
      // The item id comes from the session; a missing or non-numeric value throws
      // NumberFormatException, which is handled below.
      long did = Long.parseLong((String)session.getAttribute("pid"));

      // Precondition: the user permission action has already stored this list in the session.
      ArrayList users = (ArrayList)session.getAttribute("userPermission");

      // -1 stands for no selection and stays so when every entry is hidden.
      int id = -1;

      String param = request.getParameter("id");

      // without an explicit index the first displayed user is selected
      if (param == null) {
        // Scans in list order and stops at the first displayed entry. For example, if index 0 is
        // the current user (hidden) and index 1 is shown, index 1 is selected.
        for (int count = 0; count < users.size(); count++) {
          UserInfoAndPermission userInfo = (UserInfoAndPermission)users.get(count);
          if (userInfo.isDisplay()) {
            id = count;
            break;
          }
        }
      }
      else {
        // A non-numeric id is caught below as NumberFormatException.
        id = Integer.parseInt(param);
        // only users shown in the list can be selected
        if (id < 0 || id >= users.size()
            || !((UserInfoAndPermission)users.get(id)).isDisplay()) {
          id = -1;
        }
      }

      // Any id other than -1 has already passed the bounds check, so it also implies a non-empty
      // list.
      if (users.size()!=0&&id!=-1) {
        UserInfoAndPermission userInfo = (UserInfoAndPermission)users.get(id);

          if (request.getParameter("change")!=null) {

            Engine content = Engine.getInstance();

            // The item is reloaded through the engine only when a change is requested.
            Data sect = content.getData(did, user.getSiteId());
            User target = null;
            // A cache failure is rethrown unchanged to the outer handler, which shows the
            // entity-not-found hint.
            try
            {
              target = content.getUser(userInfo.getId());
            }
            catch (CacheException cexc)
            {
              throw cexc;
            }

            // If getUser returns null, the entry is left as it was and its current state is shown.
            if (target != null)
            {
              PermissionDescriptor[] pd = content.describeUserPermissions(target, sect, locale);
              // the rights on this item, apart from the user's own rights
              FlagPair rights = new FlagPair(0L, 0L);

              if (pd != null) {
                for (int count=0; count<pd.length; count++) {
                  long permissions = pd[count].getPermissions();
                  // The flag value in decimal names both fields. For example, flag 8 reads the
                  // parameters e8 and d8.
                  String name =  new Long(permissions).toString();
                  boolean enable = false;
                  boolean disable = false;

                  if (request.getParameter("e"+name)!=null) {
                    enable = true;
                  }
                  if (request.getParameter("d"+name)!=null) {
                    disable = true;
                  }
                  // Both booleans are passed as they were sent, so one request may set both the
                  // allow and the deny side of the same flag.
                  rights.setAllowDeny(permissions, enable, disable);
                }
              }

              userInfo = new UserInfoAndPermission(target,
                                                   rights,
                                                   sect,
                                                   locale);

              // The rebuilt entry takes the same index, so a later request with the same id sees
              // the edited rights.
              users.set(id, userInfo);
            }

            request.setAttribute("item", userInfo.getState());
          }
          else {
            request.setAttribute("item", userInfo.getState());
          }

      }
      else {
        request.setAttribute("item", new PermissionStateBean[]{});
      }

      // Sends -1 when no entry is selected.
      request.setAttribute("id", Integer.toString(id));

      // Stores the same list object again under the same name, including any replaced entry.
      session.removeAttribute("userPermission");
      session.setAttribute("userPermission", users);

    } catch (NumberFormatException numexc) {
      String warning  = new BundleCache().getString(locale, "errorbox.warning_title");
      session.setAttribute("hint", new ErrorBoxBean(warning, numexc.getMessage()));

      return new Forward(session.getAttribute("returnaction").toString());
    } catch (CacheException exc) {
      BundleCache resource = new BundleCache();
      String warning  = resource.getString(locale, "errorbox.warning_title");
      String message = resource.getString(locale, "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean(warning, message));

      return new Forward(session.getAttribute("returnaction").toString());
    } catch (DatabaseException dbexc)
    {
      BundleCache resource = new BundleCache();
      return new ErrorForward(request, resource.getString(locale, "errors.databaseexception"));
    }

    return new Forward("/jsp/datauserpermission_rights.jsp");

  }
}
