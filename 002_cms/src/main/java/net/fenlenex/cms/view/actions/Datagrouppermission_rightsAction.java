/*
 * Shows, and on request changes, the rights of one group in the "groupPermission" list that the
 * group permission action built in the session. The "id" parameter picks the list index and
 * defaults to 0. When a "change" parameter is present, the group's flags are rebuilt from
 * "e<flag>" parameters and the entry at that index is replaced. The selected entry's state array
 * is sent to the request as "item", and the list is stored back in the session before forwarding
 * to the rights view. perform is synchronized on the action instance.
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
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PermissionStateBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * This action class manage groups' rights for a section or page
 *
 */
public class Datagrouppermission_rightsAction extends Action
{
  /**
   * Perfom action of the listing group's rights
   */
  public synchronized Forward perform(HttpServlet servlet,
                        HttpServletRequest request,
                        HttpServletResponse response)
      throws IOException, ServletException {

    HttpSession session = request.getSession();

    // Selects the first group when no id parameter is sent.
    int gIndex = 0;

    User user = (User)session.getAttribute("user");

    Locale locale=user.getLocale();

    try {
      // Precondition: the group permission action has already stored this list, because its size
      // is read right away.
      ArrayList groups = (ArrayList)session.getAttribute("groupPermission");

      String id = request.getParameter("id");

      if (groups.size()!=0) {
        if (id != null) {
          // A non-numeric id throws NumberFormatException, which is caught below and turned into a
          // hint.
          gIndex = Integer.parseInt(id);
        }

        long did = Long.parseLong((String)session.getAttribute("pid"));

        // gIndex is a position in the session list, so it refers to the order in which the listing
        // action added the groups.
        GroupInfoAndPermission groupInfo = (GroupInfoAndPermission)groups.get(gIndex);

        if (request.getParameter("change")!=null) {

          Engine content = Engine.getInstance();

          long siteid = user.getSiteId();
          // The item and the group are reloaded through the engine instead of being taken from the
          // session entry.
          Data sect = content.getData(did, siteid);
          Group group = content.getGroup(groupInfo.getId(), siteid);
          // Only the permissions described for this group on this item are read from the request;
          // other flags stay cleared in the new BitFlags.
          PermissionDescriptor[] pd = content.describeGroupPermissions(group, sect, locale);
          // the rights on this item, apart from the group's own rights
          BitFlags rights = new BitFlags(0L);

          if (pd != null) {
            for (int count=0; count<pd.length; count++) {
              long permissions = pd[count].getPermissions();
              // The flag value in decimal names the form field. For example, a descriptor with
              // flag 8 is switched on by a parameter named e8.
              String name =  new Long(permissions).toString();
              boolean enable = false;

              // Only the presence of the parameter counts, so an unchecked HTML checkbox, which
              // sends nothing, clears the flag.
              if (request.getParameter("e"+name)!=null) {
                enable = true;
              }

              rights.setFlag(permissions, enable);
            }
          }

          groupInfo = new GroupInfoAndPermission(group,
                                                 rights,
                                                 sect,
                                                 locale);

          // The rebuilt entry takes the same index, so a later request with the same id sees the
          // edited rights.
          groups.set(gIndex, groupInfo);
        }

        request.setAttribute("item", groupInfo.getState());
      }
      else {
        // An item with no groups gets an empty array rather than null.
        request.setAttribute("item", new PermissionStateBean[]{});
      }

      request.setAttribute("id", Integer.toString(gIndex));

      // Stores the same list object again under the same name.
      session.removeAttribute("groupPermission");
      session.setAttribute("groupPermission", groups);

    } catch (NumberFormatException numexc) {
      String warning  = new BundleCache().getString(locale, "errorbox.warning_title");
      session.setAttribute("hint", new ErrorBoxBean(warning, numexc.getMessage()));

      // Returns to the session's "returnaction" path, showing the parse error's message as the
      // hint.
      return new Forward(session.getAttribute("returnaction").toString());
    } catch (CacheException cexc) {
      BundleCache resource = new BundleCache();
      String warning  = resource.getString(locale, "errorbox.warning_title");
      String message = resource.getString(locale, "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean(warning, message));

      return new Forward(session.getAttribute("returnaction").toString());
    } catch (DatabaseException dbexc) {
      BundleCache resource = new BundleCache();
      return new ErrorForward(request, resource.getString(locale, "errors.databaseexception"));
    }

    return new Forward("/jsp/datagrouppermission_rights.jsp");

  }
}
