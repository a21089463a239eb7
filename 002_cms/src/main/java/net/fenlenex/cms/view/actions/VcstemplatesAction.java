/*
 * Template counterpart of VcsAction. With "id" it returns template backups to
 * versiontemplate_f.jsp; otherwise, with "tid", it shows the template's name, author and date on
 * versiontemplate.jsp. A tid is first unlocked for this session and removed from the session
 * listener's list. If a lock remains or the template is missing, the user goes back to
 * "returnaction" with a hint. Any exception other than a database error becomes an error page
 * carrying the exception's message.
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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.BackupBean;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

public class VcstemplatesAction extends Action
{
  /**
   * Both fields live on the action instance and are shared by every request it serves.
   */
  Engine contentLogic = Engine.getInstance();
  BundleCache bundleCache = new BundleCache();

  public Forward perform(HttpServlet pServlet, 
                         HttpServletRequest pRequest, 
                         HttpServletResponse pResponse)
                  throws IOException,
                         ServletException
  {
    HttpSession session = pRequest.getSession();
    User user = (User)session.getAttribute("user");
    Locale locale = user.getLocale();
    String tid = pRequest.getParameter("tid"), id;
    BackupBean[] list;
    String language;
    
    id = pRequest.getParameter("id");

    try
    {
      language = pRequest.getParameter("language");
      if(language == null)
        language = contentLogic.getSite(user.getSiteId()).getLanguage();
      // Only the request parameter is consulted for tid; there is no session fallback as in
      // VcsAction.
      if (tid != null)
      {
        contentLogic.unlock(Long.parseLong(tid), session.getId());
        ((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(tid));
        if(contentLogic.isLocked(new Long(tid).longValue()))
        {
          String title = bundleCache.getString(locale, "errorbox.warning_title");
          String msg = bundleCache.getString(locale, "errors.logicexception");
          ErrorBoxBean eb = new ErrorBoxBean(title, msg);
          session.setAttribute("hint", eb);
          String path = session.getAttribute("returnaction").toString();
          return new Forward(path);
        }
        // The existence check runs after unlocking, so the unlock and list removal happen even for
        // a template that is then reported as missing.
        if(contentLogic.getTemplate(Long.parseLong(tid), user.getSiteId(), language) == null)
        {
          BundleCache bundleCache2 = new BundleCache();
          ErrorBoxBean eb = new ErrorBoxBean(bundleCache2.getString(locale, "errorbox.warning_title"),
                                             bundleCache2.getString(locale, "errors.entitynotfoundexception"));
          session.setAttribute("hint", eb);
          String path = session.getAttribute("returnaction").toString();
          return new Forward(path);
        }
      }

      // version list of the given template for the frame view
      if(id != null)
      {
        pRequest.setAttribute("tid", id);
        Entity tentity = contentLogic.getTemplate(new Long(id).longValue(), user.getSiteId(), language);
        // The sorter is the one the main view stores at the end of this method, so the frame
        // depends on that view having run earlier in the session.
        SortBean sorter = (SortBean)session.getAttribute("versionstemplatesorter");
        // The second argument is 2 here where VcsAction passes 1 for pages. The sorter's column is
        // shifted by one, as in VcsAction.
        list = contentLogic.getBackups(tentity.getId(), 2,
                                        sorter.getSortedColumn() + 1,
                                        sorter.getSortDirection() == 1,
                                        user.getSiteId(),
                                        language);
        pRequest.setAttribute("language", language);
        // Unlike VcsAction, the backup table is put on the session rather than the request, so it
        // remains there after this request ends.
        session.setAttribute("table", list);
        return new Forward("/jsp/versiontemplate_f.jsp");
      }

      if(tid == null)
        return new Forward("/jsp/templates.do");
  
      Template tmpl = contentLogic.getTemplate(new Long(tid).longValue(), user.getSiteId(), language);
      // The chosen language is set on the template before its realization is loaded from it.
      tmpl.setLanguage(language);
      Entity tmplEntity = contentLogic.loadTemplateRealization(tmpl, user.getSiteId());
  
      pRequest.setAttribute("tname", tmplEntity.getName());
  
      // The author name is localized with a locale built from the content language, whereas the
      // date below uses the session user's locale.
      pRequest.setAttribute("tauthor", contentLogic.getAuthorName(tmplEntity, user.getSiteId(), new Locale(language)));
  
      // The shown date is the realization's last access time, formatted as a medium date.
      pRequest.setAttribute("tdate", DateFormat.getDateInstance(DateFormat.MEDIUM, locale).
                                    format(new Date(tmplEntity.getLastAccessTime())));
  
      pRequest.setAttribute("tid", tid);
      pRequest.setAttribute("language", language);

      // The submenu is set only on this successful main-view path, unlike VcsAction, which sets it
      // at the start.
      session.setAttribute("submenu", "vcs");
    }
    catch(DatabaseException ex)
    {
      return new ErrorForward(pRequest, bundleCache.getString(locale,"errors.databaseexception"));
    }
    catch(Exception ex)
    {
      return new ErrorForward(pRequest, ex.getMessage());
    }

    // The template version sorter is reset to SortBean(0, 2) on every main view, so the frame that
    // follows starts from that order.
    session.setAttribute("versionstemplatesorter", new SortBean(0, 2));

    return new Forward("/jsp/versiontemplate.jsp");
  }
}
