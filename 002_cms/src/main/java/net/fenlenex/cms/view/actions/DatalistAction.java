/*
 * Lists the children of a section for the current user, either as pages or as sections depending
 * on the integer "datatype" in the session. The section id comes from the "id" parameter or, when
 * that is absent, from the session's current directory "curdir", which is then updated to the
 * listed section. listPages keeps the children on which the user holds flag 4194304. listSections
 * keeps the section children that the user administers or holds that same flag on. The bean array
 * goes to the request as "list", and every path, including the error paths, ends at the pages list
 * view or the sections list view.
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

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PageListBean;
import net.fenlenex.cms.view.beans.SectionListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This action class provide listing all data items in a section.
 *
 */
public class DatalistAction extends Action
{
  /**
   * One engine reference for each action instance, obtained when the action is created.
   */
  Engine contentLogic = Engine.getInstance();
  /**
   * Perfom action of the section listing for the user request
   */
  public Forward perform(HttpServlet servlet,
                      HttpServletRequest request,
                      HttpServletResponse response)
      throws IOException, ServletException {

      BundleCache resource = new BundleCache();
      HttpSession session = request.getSession();
      User currentuser = (User)session.getAttribute("user");
      Locale locale = currentuser.getLocale();
      Data[] listofsections;
      long secid;

      String reqid = request.getParameter("id");
      if (reqid==null)
      {
        // Without an id parameter, the session's "curdir" must hold a Section.
        secid = ((Section)session.getAttribute("curdir")).getId();
      }
      else
      {
        // A non-numeric id throws NumberFormatException here, outside the try, so no hint is set
        // for it.
        secid = new Long(reqid).longValue();
      }

      // data type 4 lists pages, any other type lists sections
      int type = ((Integer)session.getAttribute("datatype")).intValue();
      try
      {
         // Fetches the children of the requested type; the helper chosen below then filters them
         // by the user's rights.
         listofsections = contentLogic.getChildrenOfType(
                 secid,
                 currentuser.getSiteId(),
                 type);

         // Page beans get a locale built from the user's language alone, with an empty country.
         Locale loc = new Locale(currentuser.getLanguage(), "");
         Object[] result = null;

         if (type == 4)
         {
           result = listPages(listofsections, loc, currentuser.getSiteId(), currentuser);
         }
         else
         {
           result = listSections(listofsections, currentuser);
         }

         request.setAttribute("list", result);
         // curdir is updated only after the list has been built, so a failure leaves the previous
         // directory in the session.
         session.setAttribute("curdir", contentLogic.findSection(secid, currentuser.getSiteId()));
      }
      catch (ResourceStoreException exc)
      {

        // A logic failure shows a warning hint and still opens the list view, with no "list"
        // attribute set.
        String warning_title = resource.getString(locale, "errorbox.warning_title");
        String warning_body = resource.getString(locale, "errors.logicexception");

        session.setAttribute("hint", new ErrorBoxBean(warning_title, warning_body));

        if (type == 4)
        {
          return new Forward("/jsp/pageslist.jsp");
        }
        else
        {
          return new Forward("/jsp/sectionslist.jsp");
        }
      }
      catch (DatabaseException exc)
      {
        // A database failure shows an error-titled hint instead of leaving the view through an
        // error forward.
        BundleCache resource2 = new BundleCache();
        String error_title = resource2.getString(locale, "errorbox.error_title");
        String error_body = resource2.getString(locale, "errors.databaseexception");
        session.setAttribute("hint", new ErrorBoxBean(error_title, error_body));

        if (type == 4)
        {
          return new Forward("/jsp/pageslist.jsp");
        }
        else
        {
          return new Forward("/jsp/sectionslist.jsp");
        }

      }
      catch (CacheException exc)
      {
      }

    // A CacheException ends up here with neither a list nor a hint set.
    if (type == 4)
    {
      return new Forward("/jsp/pageslist.jsp");
    }
    else
    {
      return new Forward("/jsp/sectionslist.jsp");
    }

  }

  /**
   * Builds page beans for the children that pass the permission check, keeping their order. For
   * example, with three children where only the second passes, the result holds one bean.
   */
  private PageListBean[] listPages(Data[] source, Locale loc, long siteId, User user)
    throws DatabaseException, ResourceStoreException, CacheException
  {
    Vector result = new Vector();

    for (int count = 0; count < source.length; count++)
    {
      // only pages the user holds permission flag 4194304 on are listed
      if (!contentLogic.hasPermission(source[count], user.getId(), 4194304L, user.getSiteId()))
      {
        continue;
      }

      result.add(new PageListBean(source[count], loc, siteId));
    }

    // toArray with a typed empty array returns a PageListBean[] sized to the kept entries; an
    // empty source gives an empty array.
    return (PageListBean[]) result.toArray(new PageListBean [] {});
  }

  /**
   * Keeps only section children. The section's administrator sees it without a permission check,
   * while any other user needs flag 4194304.
   */
  private SectionListBean[] listSections(Data[] source, User user)
    throws DatabaseException, ResourceStoreException, CacheException
  {
    Vector result = new Vector();

    for (int count = 0; count < source.length; count++)
    {
      if (!source[count].isSection()) continue;

      // The administrator's bean uses a language-only locale, while the permission branch below
      // uses the user's full locale.
      if (((Section)source[count]).getAdminID() == user.getId())
      {
        result.add(new SectionListBean(source[count], new Locale(user.getLanguage(), "")));
      }
      else if (contentLogic.hasPermission(source[count], user.getId(), 4194304L, user.getSiteId()))
      {
        result.add(new SectionListBean(source[count], user.getLocale()));
      }
    }

    return (SectionListBean[]) result.toArray(new SectionListBean [] {});
  }

}
