/*
 * Builds the member list of one group for groupuserslist.jsp. The group comes from "gid" or, when
 * that is absent or 0, from the session user's first subgroup. Member ids are then fetched for the
 * user's site, and each User is loaded one at a time.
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

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class GroupuserslistAction extends Action
{
  public GroupuserslistAction()
  {
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    User userslist[] = null;
    Engine engine = Engine.getInstance();
    BundleCache bundlecache = new BundleCache();
    HttpSession session = request.getSession();
    User user = (User)session.getAttribute("user");
    Locale locale = user.getLocale();
    long gid;
    String gidstr = request.getParameter("gid");
    // A non-numeric gid throws from parseLong before the try block, so it never becomes an error
    // box.
    if(gidstr != null) gid = Long.parseLong(gidstr);
    else gid = 0L;
    long listofids[];
    try{
      if(gid == 0L){
        // load first group from the list
        Group groups[] = engine.listSubgroups(user.getId(), user.getSiteId());
        if(groups.length > 0)gid = groups[0].getId();
      }

      // The id is still 0 when the user has no subgroups; the page then gets an empty array rather
      // than no attribute.
      if(gid != 0L){
        listofids = engine.listUserIds(gid, user.getSiteId());
        if(listofids.length != 0){
          Vector<User> members = new Vector<User>();
          for(int i = 0; i < listofids.length; i++)
          {
            User member = null;
            try{
              member = engine.getUser(listofids[i]);
            }catch(DatabaseException e){
              Log2.logError(getClass(), e);
            }catch(CacheException e){
              Log2.logError(getClass(), e);
            }
            // A member whose lookup fails is logged and left out, so the list can be shorter than
            // the id array: three ids with one failed lookup yield two users.
            if(member != null)members.add(member);
          }
          userslist = new User[members.size()];
          members.toArray(userslist);
          request.setAttribute("userslist", userslist);
        }else{
          request.setAttribute("userslist", new User[] {});
        }
      }else{
        request.setAttribute("userslist", new User[] {});
      }
    }catch(DatabaseException e){
      // A database failure while listing groups or ids puts a localized error box in the session
      // and sends the user to the session's returnaction path, which GroupsAction sets to the
      // groups page.
      session.setAttribute("hint", new ErrorBoxBean(bundlecache.getString(locale, "errorbox.error_title"), bundlecache.getString(locale,"errors.databaseexception")));
      return new Forward(session.getAttribute("returnaction").toString());
    }catch(NullPointerException e){
      Log2.logError(getClass(), e);
    }
    return new Forward("/jsp/groupuserslist.jsp");
  }
}
