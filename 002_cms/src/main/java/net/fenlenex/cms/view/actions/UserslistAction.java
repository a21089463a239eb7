/*
 * Produces the user table shown in the users frame. perform reads the "userfilter" and
 * "usersorter" beans that UsersAction put in the session. It chooses an Engine query by whether
 * the filter is active and whether the user's permission state is 1. It can then narrow the result
 * by online status using the servlet context's SessionRegistry, and wraps each user in a
 * UserListBean with its online flag. The query supplies the order, except for column 4, which is
 * sorted in memory. A database error yields an empty list plus a hint rather than the error page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.beans.UserListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.OnlineStatusComparator;
import net.fenlenex.cms.view.support.SessionRegistry;

public class UserslistAction extends Action
{
  private int count = 0;
  Engine contentLogic = Engine.getInstance();
  BundleCache bundleCache = new BundleCache();
  
  public Forward perform(HttpServlet pServlet,
                         HttpServletRequest pRequest,
                         HttpServletResponse pResponse)
                  throws IOException,
                         ServletException
  {
    HttpSession session = pRequest.getSession();
    User user = (User)session.getAttribute("user");
    Locale locale = user.getLocale();
    SessionRegistry sessionRegistry;
    sessionRegistry = (SessionRegistry)pServlet.getServletContext().getAttribute("activesessions");
    UserFilterBean filter = (UserFilterBean)session.getAttribute("userfilter");
    SortBean sorter = (SortBean)session.getAttribute("usersorter");
    // Sort direction 1 means ascending; any other value is passed on as descending.
    boolean asc = sorter.getSortDirection() == 1;
    User[] ulist = new User[0];
    UserListBean[] bulist = new UserListBean[0];
    
    try 
    {
      if(filter.isActive())
      {
        // State 1 users go through findUsersOfType and everyone else through filterUsers. The two
        // calls take the caller's id in different positions: first for findUsersOfType, after the
        // filter fields for filterUsers.
        if(user.getPermission().getState() == 1)
        {
          ulist = contentLogic.findUsersOfType(user.getId(), filter.getLogin(),
                                         filter.getRole(), filter.getName(),
                                         filter.getEnable(), sorter.getSortedColumn(), asc);
        }
        else
        {
          ulist = contentLogic.filterUsers(filter.getLogin(), filter.getRole(),
                                         filter.getName(), filter.getEnable(),
                                         user.getId(), sorter.getSortedColumn(), asc);
        }

        // An online value of -1 skips this step. A value of 1 keeps users with a live session, and
        // any other value keeps those without. For example, 0 with user A online and B offline
        // keeps only B.
        if(filter.getOnline() != -1)
        {
          boolean onlineFilter = filter.getOnline() == 1;
          ArrayList acceptedUsers = new ArrayList();
          
          for(int i = 0; i < ulist.length; i++)
          {
            if(sessionRegistry.hasUserSession(ulist[i].getId()) == onlineFilter)
              acceptedUsers.add(ulist[i]);
          }

          ulist = (User[])acceptedUsers.toArray(new User[0]);
        }
      }

      else
      {
        if(user.getPermission().getState() == 1)
        {
          // Without an active filter, state 1 users still use findUsersOfType. It receives an
          // empty login and name, role 0 and enable -1 in place of filter values.
          ulist = contentLogic.findUsersOfType(user.getId(), "", 0, "", -1, 
                                         sorter.getSortedColumn(), asc);
        }
        else
        {
          ulist = contentLogic.getUsers(user.getId(), sorter.getSortedColumn(), asc);
        }
      }
    }
    catch(DatabaseException ex)
    {
      BundleCache bundleCache2 = new BundleCache();
      String title = bundleCache2.getString(locale, "errorbox.error_title");
      String description = bundleCache2.getString(locale, "errors.databaseexception");
      ErrorBoxBean eb = new ErrorBoxBean(title, description);
      session.setAttribute("hint", eb);
      // On a database error the frame shows an empty user list with the hint instead of showing the
      // error page.
      pRequest.setAttribute("userslist", bulist);
      return new Forward("/jsp/userslist.jsp");
    }

    bulist = new UserListBean[ulist.length];
    for(int i = 0; i < ulist.length; i++)
    {
      // Online status is asked of the registry again here, so the flag shown can differ from the
      // one the online filter used a moment earlier.
      bulist[i] = new UserListBean(ulist[i], sessionRegistry.hasUserSession(ulist[i].getId()), locale);
    }

    // Column 4 is ordered by OnlineStatusComparator on the built beans. Arrays.sort on objects is
    // stable, so users with the same status keep the order the query returned.
    if (sorter.getSortedColumn() == 4)
    {
      Arrays.sort(bulist, new OnlineStatusComparator(asc));
    }
    
    pRequest.setAttribute("userslist", bulist);

    return new Forward("/jsp/userslist.jsp");
  }
}
