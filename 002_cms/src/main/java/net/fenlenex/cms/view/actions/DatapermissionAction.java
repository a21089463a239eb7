/*
 * Entry point into the permission screens for one section or page. It parses the "pid" parameter
 * and checks that the item exists and that the current user holds flag 2097152 on it. Only after
 * both checks does it record "pid", "submenu" and "kind" in the session, which the user and group
 * permission actions read later. Each failure sets a hint and returns to the session's
 * "returnaction", except a database failure, which goes to an error forward. On success it
 * forwards to the user permission action with the parsed id in the query string.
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
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * This action class manage users' and groups' rights for a section or page
 *
 */
public class DatapermissionAction extends Action
{
  /**
   * One engine reference for each action instance, obtained when the action is created.
   */
  Engine contentLogic = Engine.getInstance();
  /**
   * Checks the requested section or page and forwards to its user permissions
   */
  public Forward perform(HttpServlet servlet,
                        HttpServletRequest request,
                        HttpServletResponse response)
      throws IOException, ServletException {

    BundleCache resource = new BundleCache();

    long did = 0;

    HttpSession session = request.getSession();

    User currentuser = (User)session.getAttribute("user");

    Locale locale=currentuser.getLocale();

    try
    {
      // A missing parameter also makes parseLong throw NumberFormatException, which is handled
      // below.
      did = Long.parseLong(request.getParameter("pid"));

      // page or section existance
      long siteid = currentuser.getSiteId();
      // A null result means no item with this id exists on the user's site.
      Data sect = contentLogic.getData(did, siteid);
      if (sect == null) {
        BundleCache resource2 = new BundleCache();
        session.setAttribute("hint",
                             new ErrorBoxBean(resource2.getString(locale, "errorbox.warning_title"),
                                              resource2.getString(locale,
                "errors.entitynotfoundexception")));
        return new Forward(session.getAttribute("returnaction").toString());
      }

      // permission flag 2097152 is required to change the item's rights
      if (!contentLogic.hasPermission(sect, currentuser.getId(), 2097152L, siteid))
      {
        String warning  = resource.getString(locale, "errorbox.warning_title");
        String message = resource.getString(locale, "errors.not_can_change_status");

        session.setAttribute("hint", new ErrorBoxBean(warning, message));

        return new Forward(session.getAttribute("returnaction").toString());
      }

      // The raw parameter string is stored rather than the parsed value, and the listing actions
      // parse it again from the session.
      session.setAttribute("pid", request.getParameter("pid"));

      // Only reached after both the existence check and the permission check have passed.
      session.setAttribute("submenu", "permission");
    }
    catch (NumberFormatException numexc) {
      String warning  = resource.getString(locale, "errorbox.warning_title");

      session.setAttribute("hint", new ErrorBoxBean(warning, numexc.getMessage()));

      return new Forward(session.getAttribute("returnaction").toString());
    }
    catch (DatabaseException dbexc)
    {
      return new ErrorForward(request, resource.getString(locale, "errors.databaseexception"));
    }
    catch (ResourceStoreException exc)
    {
      String warning  = resource.getString(locale, "errorbox.warning_title");
      String message = resource.getString(locale, "errors.logicexception");

      session.setAttribute("hint", new ErrorBoxBean(warning, message));

      return new Forward(session.getAttribute("returnaction").toString());
    }
    catch (CacheException exc)
    {
      // The cache failure is the only one logged before its hint is shown.
      Log2.logError(this.getClass(), exc);

      String warning  = resource.getString(locale, "errorbox.warning_title");
      String message = resource.getString(locale, "errors.logicexception");

      session.setAttribute("hint", new ErrorBoxBean(warning, message));

      return new Forward(session.getAttribute("returnaction").toString());
    }

    // kind changes only when the parameter is sent. Any value other than "page" is stored as
    // "section", and without the parameter the earlier session value remains.
    if (request.getParameter("kind")!=null)
    {
      if (request.getParameter("kind").equals("page"))
      {
        session.setAttribute("kind", "page");
      }
      else
      {
        session.setAttribute("kind", "section");
      }
    }

    // did is the parsed id, so the query string carries it in plain decimal form.
    return new Forward("/jsp/datauserpermission.do?pid="+did);

  }
}
