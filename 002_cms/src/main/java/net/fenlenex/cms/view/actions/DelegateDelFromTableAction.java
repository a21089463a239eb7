/*
 * Removes the paths given in every page_path request parameter from the session's Delegate table
 * and re-renders the delegate iframe. Before removing anything it reloads the site's units and the
 * accessible page list. It uses the module filter, page filter and sorter already stored in the
 * session, so those attributes must be present. A DatabaseException during loading forwards to the
 * session's iframereturn page with an error box and skips the removal.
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
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.delegate.Delegate;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.PListBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class DelegateDelFromTableAction extends Action
{
    private Engine contentService = Engine.getInstance();
    ConnectionPool appConfig = ConnectionPool.getInstance();

    BundleCache resourceBundles = new BundleCache();

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {

      HttpSession session =  request.getSession();

      // Expects a User under "user"; a missing one fails on the next line.
      User user = (User) session.getAttribute("user");
      Locale locale = user.getLocale();

      ModuleFilterBean modFilter = (ModuleFilterBean) session.getAttribute("modulefilter");
      PageFilterBean pageFilter = (PageFilterBean) session.getAttribute("pagesfilter");
      // pagesfilter and pagesorter are created by DelegateDialogAction when absent; if they are
      // still missing here, the isActive and getSortedColumn calls below throw
      // NullPointerException. modulefilter is passed to getUnits unchecked.
      SortBean sorter = (SortBean) session.getAttribute("pagesorter");

      Page[] page = null;
      PListBean[] pListBean = null;
          
      // Unlike the other delegate actions, units are put into the request with their types as
      // getUnits returns them, not replaced by module type descriptions.
      try
      {
          //Получение списка разделов
          request.setAttribute("units", contentService.getUnits(user.getSiteId(), modFilter));


          // Get page list
          if (pageFilter.isActive())
              page = contentService.findAccessiblePages(user.getId(), user.getSiteId(), sorter.getSortedColumn(), sorter.getSortDirection() == 1, pageFilter.getTitle(), pageFilter.getSection(), pageFilter.getAuthor(), pageFilter.getStatus(), pageFilter.getPublicity());
          else
              page = contentService.findAccessiblePages(user.getId(), user.getSiteId(), sorter.getSortedColumn(), sorter.getSortDirection() == 1, "", "", "", -1, -1);
  
          pListBean = new PListBean[page.length];
          for (int i = 0; i < pListBean.length; i++)
              pListBean[i] = new PListBean(page[i], user);
      }
      catch (DatabaseException de)
      {
          Log2.logError(this.getClass(), de);

          String hintTitle = resourceBundles.getString(locale, "errorbox.error_title");
          String hintMessage = resourceBundles.getString(locale, "errors.databaseexception");
          
          session.setAttribute("hint", new ErrorBoxBean(hintTitle, hintMessage));
          return new Forward("/jsp/" + session.getAttribute("iframereturn"));
      }

      catch (CacheException ch)
      {
          // Only logged; the iframe still renders and pageslist may be null.
          Log2.logError(this.getClass(), ch);
      }

      request.setAttribute("pageslist", pListBean);
      // сохраняем page_id
      String[] page_id = request.getParameterValues("page_path");
      // getParameterValues returns null when page_path is absent, and then nothing is removed.
      // Otherwise each value is removed in turn, which needs a Delegate under the session key
      // "module".
      if ((page_id!=null))
      {
          // Получаем ссылку на модуль
          Delegate currModule = (Delegate)request.getSession().getAttribute("module");
          // Удаляем ссылку из таблицы
          for (int i=0;i<page_id.length;i++) 
          {
            currModule.delFromTable(page_id[i]);
          }  
      }

      return new Forward("/jsp/delegate_iframe.jsp");

    }
}
