/*
 * Handles two steps of adding users to a group, chosen by request parameters. When "fromgroups" is
 * present it only prepares the add-users page: the users list, the target group from "number" and
 * a localized heading. Otherwise it reads comma-separated user ids from "pid" and handles each one
 * in turn. For each id it adds the user to the group, unlocks the group, drops the group id from
 * the session listener's list, saves the group, and queues a module event and a logger event. It
 * then forwards to the group page for "number". Failures go to error pages or back to
 * "returnaction" with a hint.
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
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.SessionRegistry;

/**
 * Добавляет пользователей в группу.
 * 
 */
public class AddusertogroupAction extends Action {

  /** Обслуживает пользователей и группы */
  Engine groupService = Engine.getInstance();

  /** (inheritDoc) */
  public synchronized Forward perform ( 
                                                 HttpServlet servlet,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response
                                              ) throws IOException, ServletException {

    HttpSession session = request.getSession();
    // This value remains only on the page-preparing path and on early returns. A completed add
    // replaces it with the user submenu page.
    session.setAttribute("submenu", "adduserstogroup");
    BundleCache cache = new BundleCache();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    String temp;
    long destGroupID = 0;

    // get the destination group id
    temp = request.getParameter("number");

    try {
      // Both steps need the group id, so a missing or non-numeric "number" goes straight to an
      // error page.
      destGroupID = Long.parseLong(temp);
    } catch (NumberFormatException e) {
      return new ErrorForward(request, e.getMessage());
    }

    // Only the presence of "fromgroups" is tested, not its value.
    if (request.getParameter("fromgroups") != null) {

      try {
        SessionRegistry sessions = (SessionRegistry) servlet
            .getServletContext()
            .getAttribute("activesessions");
        // The session must hold a "userfilter". Its column and sort order are passed to getUsers
        // together with the current user's id.
        UserFilterBean filter = (UserFilterBean) session.getAttribute("userfilter");
        request
            .setAttribute("userslist", 
                           groupService.getUsers(user.getId(),
                                              filter.getColumn(),
                                              filter.getSort()));
        request.setAttribute("activegroup", 
            groupService.getGroup(destGroupID, user.getSiteId()));
        request.setAttribute("heading", 
            cache.getString(locale, "navigation.adduserstogroup"));
      } catch (DatabaseException e) {
        String txt = cache.getString(locale, "errors.databaseexception");
        return new ErrorForward(request, 
            txt,
            session.getAttribute("returnaction").toString());
      } catch (CacheException e) {
        // A cache failure while preparing the page returns without setting a hint.
        return new Forward(session.getAttribute("returnaction").toString());
      }

      return new Forward("/jsp/addusers.jsp");
    }

    temp = request.getParameter("pid");

    try {
      // When splitCommas returns null no user is added, but the submenu is still reset and the
      // group page is shown.
      String[] pairs = TextUtils.splitCommas(temp);

      if (pairs != null) {
        // The group is loaded once and the same object is changed and saved for each id, so later
        // saves carry the users added in earlier turns.
        Group parent = groupService.getGroup(destGroupID, user.getSiteId());

        // The counter advances only at the end of a successful turn. Every failure inside the turn
        // leaves the method, so no index is ever handled twice.
        for (int i = 0; i < pairs.length;) {

          try {
            parent.addUser(Long.parseLong(pairs[i]));
            // The group is unlocked, and its boxed id is removed from the list of the listener in
            // session attribute "userlistener", before updateGroup runs. That attribute must be
            // present.
            groupService.unlockEntity(parent, session.getId());
            ActiveSessionListener listener = (ActiveSessionListener)
                        session.getAttribute("userlistener");
            listener.getList().remove(new Long(parent.getId()));
            groupService.updateGroup(parent, user.getSiteId(), session.getId());
            // The site is reloaded on every turn so that its main language, together with the
            // application's real path, can be passed to the module event.
            Site s = groupService.getSite(user.getSiteId());
            EventLog.queueModuleEvent(4,
            user.getSiteId(), parent.getId(),
                                      user.getId(),
                                      servlet.getServletContext().getRealPath(""), 
                                      s.getLanguage());
            // The logger event names the acting user from the session and the group, not the user
            // being added.
            EventLog.queueLoggerEvent(4, 
                            user,
                            new String[] {user.getFirstName(),
                                               user.getLastName(),
                                               parent.getName(),
                                               user.getLogin()});
            i++;

          } catch (ResourceStoreException e) {
            String title = cache.getString(locale, "errorbox.warning_title");
            String txt = cache.getString(locale, "errors.logicexception");
            session.setAttribute("hint", new ErrorBoxBean(title, txt));
            // Users added in earlier turns stay saved when a later id fails, because each turn
            // saves the group before the next id is read.
            return new Forward(session.getAttribute("returnaction").toString());
          } catch (NumberFormatException e) {
            String title = cache.getString(locale, "errorbox.warning_title");
            // For "pid" "12,x", user 12 is added and saved first. The "x" turn then throws
            // NumberFormatException, whose message becomes the hint text.
            session.setAttribute("hint", new ErrorBoxBean(title, e.getMessage()));
            return new Forward(session.getAttribute("returnaction").toString());
          } catch (DatabaseException e) {
            String txt = cache.getString(locale, "errors.databaseexception");
            return new ErrorForward(request, txt,
                session.getAttribute("returnaction").toString());
          }
        }
      }

      // Set only after the whole id list has been handled, or when there was nothing to add.
      session.setAttribute("submenu", "/jsp/usersubmenu.jsp");
    } catch (DatabaseException e) {
      String txt = cache.getString(locale, "errors.databaseexception");
      return new ErrorForward(request, txt,
          session.getAttribute("returnaction").toString());
    } catch (CacheException e) {
      // A CacheException from any call in this step, including those inside the loop that the loop
      // does not catch, ends here with a not-found warning.
      String title = cache.getString(locale, "errorbox.warning_title");
      String txt = cache.getString(locale, "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean(title, txt));
      return new Forward(session.getAttribute("returnaction").toString());
    }

    // The group id goes back as the "number" parameter, so group 5 gives
    // "/jsp/groups.do?number=5".
    return new Forward("/jsp/groups.do?number=" + destGroupID);
  }

}
