package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.beans.UserListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.SessionRegistry;

/**
 * Guests list action. Fills the list of the guests, the users of the users list who are signed in
 * now (they have a live session in the context's "activesessions" registry), narrowed by the
 * session's "guestfilter" while it is active and sorted by the session's "guestsorter"; both are
 * put in the session by GuestsAction and changed by FilterguestsAction.
 */
public class GuestslistAction extends Action {

  /** logic engine */
  Engine logic = Engine.getInstance();

  /** provider of localized messages */
  BundleCache bundleCache = new BundleCache();

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    UserFilterBean filter = (UserFilterBean) session.getAttribute("guestfilter");
    SortBean sorter = (SortBean) session.getAttribute("guestsorter");
    SessionRegistry sessionRegistry = (SessionRegistry)servlet.getServletContext().getAttribute("activesessions");
    boolean asc = sorter.getSortDirection() == 1;
    User[] users;

    try {
      // The users are found as in the users list ('*' and '?' as wildcards in login and name, an
      // enable state of -1 left out); an inactive filter takes every user.
      if (user.getPermission().getState() == User.SYSTEM_ADMIN) {
        users = logic.findUsersOfType(user.getId(), filter.isActive() ? filter.getLogin() : "", 0,
                                      filter.isActive() ? filter.getName() : "",
                                      filter.isActive() ? filter.getEnable() : -1,
                                      sorter.getSortedColumn(), asc);
      } else if (filter.isActive()) {
        users = logic.filterUsers(filter.getLogin(), 0, filter.getName(), filter.getEnable(),
                                  user.getId(), sorter.getSortedColumn(), asc);
      } else {
        users = logic.getUsers(user.getId(), sorter.getSortedColumn(), asc);
      }
    } catch (DatabaseException e) {
      return new ErrorForward(request, bundleCache.getString(user.getLocale(), "errors.databaseexception"));
    }

    // only those who are signed in now
    ArrayList guests = new ArrayList();
    for (int i = 0; i < users.length; i++) {
      if (sessionRegistry.hasUserSession(users[i].getId())) {
        guests.add(new UserListBean(users[i], true, user.getLocale()));
      }
    }

    request.setAttribute("guestslist", guests.toArray(new UserListBean[0]));
    return new Forward("/jsp/guestslist.jsp");
  }
}
