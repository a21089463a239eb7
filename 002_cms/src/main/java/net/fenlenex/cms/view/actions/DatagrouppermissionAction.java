/*
 * Builds the list of group permissions for the section or page whose id is in the session
 * attribute "pid" and hands it to the group permission view. For each entry in the item's group
 * permission map it loads the group and pairs it with its flags in a GroupInfoAndPermission. The
 * resulting list is stored in the session as "groupPermission", where the group rights action
 * later reads and edits it by index. Number and cache failures become a hint and a return to
 * "returnaction", and database failures go to an error forward.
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
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * This action class manage groups' rights for a section or page
 *
 */
public class DatagrouppermissionAction extends Action
{
  /**
   * Lists the group permissions of the selected section or page
   */
  public synchronized Forward perform(HttpServlet servlet,
                        HttpServletRequest request,
                        HttpServletResponse response)
      throws IOException, ServletException {

    HttpSession session = request.getSession();

    // Precondition: the session already holds a logged-in User, because its locale is read before
    // anything else.
    User user = (User)session.getAttribute("user");

    Locale locale=user.getLocale();

    BundleCache resource = new BundleCache();

    Data            sect = null;

    try {
      // The item id is read from the session, where the permission entry action stored it; a
      // missing or non-numeric value makes parseLong throw NumberFormatException, which is handled
      // below.
      long did = Long.parseLong((String)session.getAttribute("pid"));

      long siteid = user.getSiteId();
      Engine content = Engine.getInstance();
      sect = content.getData(did, siteid);

      // The map keys are Long group ids and the values are BitFlags, as the casts below require.
      // The map's iteration order becomes the list order, and the rights action selects entries by
      // position in that order.
      Iterator iterator = sect.getGroupPermissions().entrySet().iterator();

      ArrayList groupInfo = new ArrayList();

      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();

        long gid = ((Long)entry.getKey()).longValue();

        // Each group is loaded for the user's site. A CacheException here aborts the whole
        // listing, so the previous "groupPermission" list stays in the session.
        Group group = content.getGroup(gid, siteid);

        groupInfo.add(
          new GroupInfoAndPermission(group,
                                     (BitFlags) entry.getValue(),
                                     sect,
                                     locale
                                     ));
      }

      request.setAttribute("did", Long.toString(did));

      // Writes back the parsed id in plain decimal form, so a stored value such as "007" becomes
      // "7".
      session.setAttribute("pid", Long.toString(did));

      // The list is replaced as a whole, so index-based lookups in the rights action see only this
      // item's groups.
      session.removeAttribute("groupPermission");
      session.setAttribute("groupPermission", groupInfo);

    } catch (NumberFormatException numexc) {
      String warning  = resource.getString(locale, "errorbox.warning_title");
      session.setAttribute("hint", new ErrorBoxBean(warning, numexc.getMessage()));

      // Goes back to whatever action path the session holds as "returnaction", using the parse
      // error's message as the hint body.
      return new Forward(session.getAttribute("returnaction").toString());
    } catch (CacheException exc) {
      String warning  = resource.getString(locale, "errorbox.warning_title");
      String message = resource.getString(locale, "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean(warning, message));

      return new Forward(session.getAttribute("returnaction").toString());
    } catch (DatabaseException dbexc) {
      return new ErrorForward(request, resource.getString(locale, "errors.databaseexception"));
    }

    // Reached only when the try completed, so sect was loaded. Any "kind" other than "page",
    // including none, selects the section heading.
    if ("page".equals(session.getAttribute("kind"))) {
      request.setAttribute("heading", resource.getString(locale, "navigation.grouprightsonpage")+" \""+ sect.getName() +"\"");
    }
    else {
      request.setAttribute("heading", resource.getString(locale, "navigation.grouprightsonsection")+" \""+ sect.getName() +"\"");
    }

    // The id attribute starts empty here; the rights action later sets it to the selected index.
    request.setAttribute("id", "");

    return new Forward("/jsp/datagrouppermission.jsp");

  }
}
