package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Guests list action. Fills the list of the site's guests (its visitors) for the list page, narrowed
 * by the session's "guestfilter" while it is active and sorted by the session's "guestsorter"; both
 * are put in the session by GuestsAction and changed by FilterguestsAction.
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
    Visitor[] guests = new Visitor[0];

    try {
      // Login and name are matched as in the users list ('*' and '?' as wildcards, otherwise any
      // part); an enable state of -1 leaves it out. An inactive filter lists every guest.
      if (filter.isActive()) {
        guests = logic.queryVisitors(user.getSiteId(), filter.getLogin(), filter.getName(),
                                     filter.getEnable(), sorter.getSortedColumn(),
                                     sorter.getSortDirection());
      } else {
        guests = logic.queryVisitors(user.getSiteId(), "", "", -1,
                                     sorter.getSortedColumn(), sorter.getSortDirection());
      }
    } catch (DatabaseException e) {
      return new ErrorForward(request, bundleCache.getString(user.getLocale(), "errors.databaseexception"));
    }

    request.setAttribute("guestslist", guests);
    return new Forward("/jsp/guestslist.jsp");
  }
}
