/*
 * Builds the addressee list for the current user's site from the request parameter "id". When id
 * is "0" it takes every user of the site from Engine.getUsersBySite; otherwise it asks
 * Engine.listUserIds for the ids of that group and loads each user in turn with getUser. Each user
 * becomes an AddresseeListBean of full name, department, post and id. The array goes into request
 * attribute "addresseeslist" before the forward to the JSP. Database and cache failures store a
 * localized error box in session attribute "hint" and forward to the session's "returnaction".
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
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.AddresseeListBean;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Отправляет на страницу со списком пользователей
 * 
 */
public class AddresseeslistAction extends Action {

  /** (inheritDoc) */
  public Forward perform ( 
                                    HttpServlet servlet,
                                    HttpServletRequest request,
                                    HttpServletResponse response
                                  ) throws IOException, ServletException {

    Engine eng = Engine.getInstance();
    BundleCache cache = new BundleCache();
    HttpSession session = request.getSession();
    // The session must already hold a "user" attribute: its locale picks the language of the error
    // texts and its site id limits the lookups.
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    String groupID = request.getParameter("id");
    AddresseeListBean[] plist = null;

    try {

      if (!groupID.equals("0")) {
        long[] ids = eng.listUserIds(Long.parseLong(groupID), user.getSiteId());
        // The array is sized to the id list, so an empty group gives an empty array rather than
        // null.
        plist = new AddresseeListBean[ids.length];

        for (int i = 0; i < ids.length; i++) {
          User addressee = null;

          try {
            addressee = eng.getUser(ids[i]);
          } catch (DatabaseException e) {
            Log2.logError(this.getClass(), e);
            // One failed user load ends the whole request. The error box is stored and control
            // goes to the "returnaction" page, so no partial list is shown.
            session.setAttribute("hint", new ErrorBoxBean(
                cache.getString(locale, "errorbox.error_title"),
                cache.getString(locale, "errors.databaseexception")));
            return new Forward(session.getAttribute("returnaction").toString());
          } catch (CacheException e) {
            Log2.logError(this.getClass(), e);
            session.setAttribute("hint", new ErrorBoxBean(
                cache.getString(locale, "errorbox.error_title"),
                cache.getString(locale, "errors.databaseexception")));
            return new Forward(session.getAttribute("returnaction").toString());
          }

          // The name is first and last name joined by one space, so first name "A" and last name
          // "B" give "A B".
          plist[i] = new AddresseeListBean(
              addressee.getFirstName() + " " + addressee.getLastName(),
              addressee.getDeparment(), 
              addressee.getPost(),
              addressee.getId());
        }
      } else if (groupID.equals("0")) {
        User[] users = eng.getUsersBySite(user.getSiteId());
        plist = new AddresseeListBean[users.length];

        for (int i = 0; i < users.length; i++) {
          plist[i] = new AddresseeListBean(
              users[i].getFirstName() + " " + users[i].getLastName(),
              users[i].getDeparment(), users[i].getPost(),
              users[i].getId());
        }
      }

    } catch (DatabaseException e) {
      Log2.logError(this.getClass(), e);
      String title = cache.getString(locale, "errorbox.error_title");
      String txt = cache.getString(locale, "errors.databaseexception");
      session.setAttribute("hint", new ErrorBoxBean(title, txt));

      return new Forward(
          session.getAttribute("returnaction").toString());
    }

    // The JSP reads the beans from this attribute in the order the engine returned the ids or
    // users.
    request.setAttribute("addresseeslist", plist);

    return new Forward("/jsp/addresseeslist.jsp");
  }

}
