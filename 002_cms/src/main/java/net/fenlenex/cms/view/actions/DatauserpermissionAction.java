/*
 * Builds the list of user permissions on the section or page whose id is in the session's "pid"
 * and stores it in the session as "userPermission" for the user rights action. Each entry of the
 * item's user permission map pairs a Long user id with a FlagPair. Users the cache cannot load are
 * left out. The current user and that user's parent are kept in the list but marked as not
 * displayed. A heading naming the item is set on the request before forwarding to the user
 * permission view.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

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
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.UserInfoAndPermission;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * This action class manage users' rights for a section or page
 *
 */
public class DatauserpermissionAction extends Action
{
  /**
   * Lists the user permissions of the selected section or page
   */
  public Forward perform(HttpServlet servlet,
                        HttpServletRequest request,
                        HttpServletResponse response)
      throws IOException, ServletException {

    HttpSession session = request.getSession();

    User user = (User)session.getAttribute("user");

    // The locale is built from the user's language with an empty country; the same locale is
    // passed into each permission entry and used for the heading.
    Locale locale = new Locale(user.getLanguage(), "");

    BundleCache resource = new BundleCache();

    Data            sect = null;

    try {
      long did = Long.parseLong((String)session.getAttribute("pid"));

      Engine content = Engine.getInstance();
      sect = content.getData(did, user.getSiteId());

      Iterator iterator = sect.getUserPermissions().entrySet().iterator();

      ArrayList usersInfo = new ArrayList();

      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();

        // The map key is read as a user id and passed to getUser.
        long gid = ((Long)entry.getKey()).longValue();

        User subuser = null;

        // A cache failure for one user skips only that entry instead of aborting the whole list.
        try
        {
          subuser = content.getUser(gid);
        }
        catch (CacheException cexc)
        {
          subuser = null;
        }

        if (subuser != null)
        {
          UserInfoAndPermission userInfo
             = new UserInfoAndPermission(
                 subuser,
                 (FlagPair)entry.getValue(),
                 sect,
                 locale
                 );

          // Hidden entries stay in the list so that positions still match. The rights action
          // refuses to select any entry whose display flag is off.
          if ((subuser.getId() == user.getId())||(subuser.getId() == user.getParentId()))
          {
            userInfo.setDisplay(false);
          }

          usersInfo.add(userInfo);
        }
      }

      request.setAttribute("did", Long.toString(did));

      // The list is replaced as a whole, so indexes in the rights action refer to this item's
      // users only.
      session.removeAttribute("userPermission");
      session.setAttribute("userPermission", usersInfo);

    } catch (NumberFormatException numexc)
    {
      String warning  = resource.getString(locale, "errorbox.warning_title");

      session.setAttribute("hint", new ErrorBoxBean(warning, numexc.getMessage()));

      return new Forward(session.getAttribute("returnaction").toString());
    } catch (CacheException exc)
    {
      String warning  = resource.getString(locale, "errorbox.warning_title");
      String message = resource.getString(locale, "errors.entitynotfoundexception");

      session.setAttribute("hint", new ErrorBoxBean(warning, message));

      return new Forward(session.getAttribute("returnaction").toString());
    } catch (DatabaseException dbexc)
    {
      return new ErrorForward(request, resource.getString(locale, "errors.databaseexception"));
    }

    String heading;

    // Reached only when the try completed, so sect is set. Any "kind" other than "page" selects
    // the section heading.
    if ("page".equals(session.getAttribute("kind"))) {
      heading = resource.getString(locale, "navigation.userrightsonpage");
    }
    else {
      heading = resource.getString(locale, "navigation.userrightsonsection");
    }

    request.setAttribute("heading", heading +" \""+ sect.getName() +"\"");

    return new Forward("/jsp/datauserpermission.jsp");

  }
}
