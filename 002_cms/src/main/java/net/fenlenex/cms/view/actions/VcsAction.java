/*
 * Serves the version-history screen for a page and its inner frame. With an "id" parameter it
 * returns that page's backup table to versionlist_f.jsp. Otherwise it uses "pid", from the request
 * or the session, to show the page's name, author and last-modified date on versionlist.jsp.
 * Before either, a page named by pid is unlocked for this session, dropped from the session
 * listener's list, and checked again. Both views require permission 1048576 on the page. Every
 * failure except a database error returns to the session's "returnaction" with a hint.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

public class VcsAction extends Action
{
  public Forward perform(HttpServlet pServlet, 
                         HttpServletRequest pRequest, 
                         HttpServletResponse pResponse)
                  throws IOException,
                         ServletException
  {
    Engine core = Engine.getInstance();
    BundleCache bundleCache = new BundleCache();
    HttpSession ses = pRequest.getSession();
    User user = (User)ses.getAttribute("user");
    Locale locale = user.getLocale();
    String pid, id, page;
    String language;

    // The submenu is set before the try block, so it is in place on every path, including error
    // returns.
    ses.setAttribute("submenu", "vcs");
    
    try
    {
      language = pRequest.getParameter("language");
      // Without a language parameter, the site's own language is used for every page lookup below.
      if(language == null)
        language = core.getSite(user.getSiteId()).getLanguage();

      pid = pRequest.getParameter("pid");
      id = pRequest.getParameter("id");

      // The session's "pid" is used only when the request carries none.
      if(pid == null)
        pid = (String)ses.getAttribute("pid");

      if(pid != null)
      {
        // Unlocking is keyed by the session id, and the page id is removed from the "userlistener"
        // list. If isLocked still reports a lock afterwards, the action returns instead of showing
        // versions.
        core.unlock(Long.parseLong(pid), ses.getId());
        ((ActiveSessionListener)ses.getAttribute("userlistener")).getList().remove(new Long(pid));

        if(core.isLocked(new Long(pid).longValue()))
        {
          String title = bundleCache.getString(locale, "errorbox.warning_title");
          String msg = bundleCache.getString(locale, "errors.logicexception");
          ErrorBoxBean eb = new ErrorBoxBean(title,msg);
          ses.setAttribute("hint", eb);
          page = ses.getAttribute("returnaction").toString();
          return new Forward(page);
        }
      }

      // version list of the given page for the frame view
      if(id != null)
      {
        pRequest.setAttribute("pid", id);
        pRequest.setAttribute("language", language);
        Page pageEnt = core.getPage(new Long(id).longValue(), user.getSiteId(), language);
        if(pageEnt == null)
        {
          ErrorBoxBean eb = new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                                             bundleCache.getString(locale, "errors.entitynotfoundexception"));
          ses.setAttribute("hint", eb);
          return new Forward(ses.getAttribute("returnaction").toString());
        }
        if(!core.hasPermission(pageEnt, user.getId(), 1048576L, user.getSiteId()))
        {
          ErrorBoxBean eb = new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                                             bundleCache.getString(locale, "errors.not_can_rollback"));
          ses.setAttribute("hint", eb);
          return new Forward(ses.getAttribute("returnaction").toString());
        }
        // The sorter is read from the session, where the main view stores it at the end of this
        // method. The frame view therefore relies on the main view having run first in the
        // session. The column index is passed plus one, so column 0 becomes 1; VcstemplatesAction
        // passes 2 where 1 appears here.
        SortBean sorter = (SortBean)ses.getAttribute("versionspagesorter");
        pRequest.setAttribute("table", core.getBackups(pageEnt.getId(),
                                                         1, // page
                                                         sorter.getSortedColumn() + 1,
                                                         sorter.getSortDirection() == 1,
                                                         user.getSiteId(),
                                                         language));
        return new Forward("/jsp/versionlist_f.jsp");
      }
      
      // Reached only when no id was given; with no pid either, there is no page to show, so the
      // user goes back to the page list.
      if(pid == null)
        return new Forward("/jsp/pages.do");
  
      Page pageObj = core.getPage(new Long(pid).longValue(), user.getSiteId(), language);
  
      if(pageObj == null)
      {
        BundleCache bundleCache2 = new BundleCache();
        ErrorBoxBean eb = new ErrorBoxBean(bundleCache2.getString(locale, "errorbox.warning_title"),
                                           bundleCache2.getString(locale, "errors.entitynotfoundexception"));
        ses.setAttribute("hint", eb);
        String path = ses.getAttribute("returnaction").toString();
        return new Forward(path);
      }

      if(!core.hasPermission(pageObj, user.getId(), 1048576L, user.getSiteId()))
      {
        String title = bundleCache.getString(locale, "errorbox.warning_title");
        String msg = bundleCache.getString(locale, "errors.not_can_rollback");
        ErrorBoxBean eb = new ErrorBoxBean(title, msg);
        ses.setAttribute("hint", eb);
        page = ses.getAttribute("returnaction").toString();
        return new Forward(page);
      }

      pRequest.setAttribute("pname", pageObj.getName());
      User auser = null;
      
      // Author lookup failures are only logged. A null author is shown as the localized
      // deleted-user text instead of failing the view.
      try
      {
        auser = core.getUser(pageObj.getAuthorId());
      }
      catch(DatabaseException ex)
      {
        Log2.logError(getClass(), ex);
      }
      catch(CacheException ex)
      {
        Log2.logError(getClass(), ex);
      }
      
      if(auser == null)
        pRequest.setAttribute("pauthor", bundleCache.getString(locale, "errors.deleteduser"));
      else
        pRequest.setAttribute("pauthor", new StringBuffer().append(auser.getFirstName()).
                                         append(" ").append(auser.getMiddleName()).
                                         append(" ").append(auser.getLastName()).toString());
  
      // The last-modified time in milliseconds is formatted as a medium-length date in the session
      // user's locale, independent of the content language.
      pRequest.setAttribute("pdate", DateFormat.getDateInstance(DateFormat.MEDIUM, locale).
                                    format(new Date(pageObj.getLastModified())));
  
      pRequest.setAttribute("pid", pid);
      pRequest.setAttribute("language", language);
    } 
    catch(NumberFormatException ex)
    {
      // A malformed pid or id surfaces as a hint showing the parser's own message.
      String title = bundleCache.getString(locale, "errorbox.warning_title");
      ErrorBoxBean eb = new ErrorBoxBean(title, ex.getMessage());
      ses.setAttribute("hint", eb);
      page = ses.getAttribute("returnaction").toString();
      return new Forward(page);
    }
    catch(DatabaseException ex)
    {
      return new ErrorForward(pRequest, bundleCache.getString(locale, "errors.databaseexception"));
    }
    catch(CacheException ex)
    {
      String title = bundleCache.getString(locale, "errorbox.warning_title");
      String msg = bundleCache.getString(locale, "errors.entitynotfoundexception");
      ErrorBoxBean eb = new ErrorBoxBean(title, msg);
      ses.setAttribute("hint", eb);
      page = ses.getAttribute("returnaction").toString();
      return new Forward(page);
    }
    catch(ResourceStoreException ex)
    {
      String title = bundleCache.getString(locale, "errorbox.warning_title");
      String msg = bundleCache.getString(locale, "errors.logicexception");
      ErrorBoxBean eb = new ErrorBoxBean(title, msg);
      ses.setAttribute("hint", eb);
      page = ses.getAttribute("returnaction").toString();
      return new Forward(page);
    }

    // The version sorter is reset to SortBean(0, 2) each time the main view is shown, so the frame
    // that follows starts from that order.
    ses.setAttribute("versionspagesorter", new SortBean(0, 2));
    return new Forward("/jsp/versionlist.jsp");
  }
}
