/*
 * Lists the users that Engine.getUsersWithoutPermissions returns for the data item named by
 * request parameter "did". Results are ordered by the column and direction held in the session's
 * SortBean. Each user is wrapped in a UserListBean with an online flag from the SessionRegistry in
 * the servlet context. When the online column is chosen, the list is sorted again in memory. The
 * result goes to request attribute "userslist". Database errors lead to an error page, and cache
 * errors store a warning hint and return to "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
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
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.beans.UserListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.OnlineStatusComparator;
import net.fenlenex.cms.view.support.SessionRegistry;

/**
* Показывает список пользователей, привязанных к данным.
*
*/
public class AdduserlisttodataAction extends Action {


  /** Обслуживает пользователей */
  Engine userService = Engine.getInstance();

  /** Сервис кеша */
  BundleCache bundleCache = new BundleCache();

  private int pageNumber = 1;

  /** (inheritDoc) */
  public synchronized Forward perform ( 
                                                 HttpServlet servlet,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response
                                              ) throws IOException, ServletException {

    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    long dataID = 0;
    String temp;

    temp = request.getParameter("did");

    try {

      // With no "did" parameter the id stays 0, and that value is passed to getData.
      if (temp != null) {
        dataID = Long.parseLong(temp);
      }

    } catch (NumberFormatException e) {
      return new ErrorForward(request, e.getMessage());
    }

    // The registry is a servlet context attribute, so every session shares it. hasUserSession is
    // called on it below, once per listed user.
    SessionRegistry sessions = (SessionRegistry) servlet.
        getServletContext().getAttribute("activesessions");
    UserFilterBean filter =
        (UserFilterBean) session.getAttribute("userfilter");
    // A default SortBean is stored on first use, so later requests in the same session keep the
    // chosen column and direction.
    if (session.getAttribute("usersorter") == null) session.setAttribute("usersorter", new SortBean());
    SortBean sorter = (SortBean) session.getAttribute("usersorter");
    // Only a direction value of exactly 1 gives true; every other value gives false, which is
    // passed on both to the database query and to the comparator.
    boolean direction = sorter.getSortDirection() == 1;
    User[] users = new User[0];
    UserListBean[] activeusers = new UserListBean[0];
    Data d;

    try {
      d = userService.getData(dataID, user.getSiteId());
      // The database sorts the users by the column held in the session's "usersorter".
      users = userService.getUsersWithoutPermissions(d, user.getSiteId(), user.getId(), sorter.getSortedColumn(), direction);

    } catch (DatabaseException e) {
      String txt = bundleCache.getString(locale, "errors.databaseexception");
      return new ErrorForward(request, txt);
    } catch (CacheException e) {
      String title = bundleCache.getString(locale, "errorbox.warning_title");
      String txt = bundleCache.getString(locale, "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean(title, txt));
      return new Forward(session.getAttribute("returnaction").toString());
    }

    // One bean per returned user, kept in the engine's order unless it is sorted again below.
    activeusers = new UserListBean[users.length];

    for (int i = 0; i < users.length; i++) {
      activeusers[i] = new UserListBean(users[i],
          sessions.hasUserSession(users[i].getId()), locale);
    }

    // column 4 is the online status, sorted here by session presence
    if (sorter.getSortedColumn() == 4) {
      Comparator comparator = new OnlineStatusComparator(direction);
      // Arrays.sort on objects is stable, so users with the same online status keep their relative
      // order from the engine.
      Arrays.sort(activeusers, comparator);
    }

    request.setAttribute("userslist", activeusers);

    return new Forward("/jsp/userslist.jsp");
  }
}
