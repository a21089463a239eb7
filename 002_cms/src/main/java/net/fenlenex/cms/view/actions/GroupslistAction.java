/*
 * Lists the subgroups visible to the session user on the current site and marks which one is
 * active. The "number" parameter names the active group id. Its 1-based position in the list is
 * passed to groupslist.jsp along with the list and the id itself.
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
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class GroupslistAction extends Action
{

  public GroupslistAction(){
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    Engine engine = Engine.getInstance();
    BundleCache bundlecache = new BundleCache();
    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    long groupId = 0L;
    Group groups[] = null;
    String groupnum = request.getParameter("number");
    if (groupnum != null)
      groupId = Long.parseLong(groupnum);
    // This stays 1 when no id is given or the id is not in the list, so the first row is active by
    // default. Example: ids [7, 12, 30] with number=12 give 2.
    int activeGroupNum = 1;
    try{
      groups = engine.listSubgroups(user.getId(), user.getSiteId());
    }catch(DatabaseException de){
      // A database failure ends the request with a localized error page instead of the list.
      return new ErrorForward(request, bundlecache.getString(locale, "errors.databaseexception"));
    }
    // position of the active group in the list, counted from 1
    for (int i = 0; i < groups.length; i++)
      if (groups[i].getId() == groupId) {
        activeGroupNum = i + 1;
        break;
      }
    request.setAttribute("activegroupnum", new Integer(activeGroupNum));
    request.setAttribute("groupslist", groups);
    request.setAttribute("activegroup", new Long(groupId));
    return new Forward("/jsp/groupslist.jsp");
  }
}
