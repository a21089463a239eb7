/*
 * Handles a request that assigns a page path to a module in the session's Delegate table, then
 * re-renders the delegate dialog. perform first loads the site's units and replaces each unit's
 * type with a module type description from resolveTypeDescription. It then builds the accessible
 * page list, and only after that applies the page_path/module_id change. A DatabaseException while
 * loading forwards to the session's iframereturn page with an error box and skips the table
 * change.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.modules.delegate.Delegate;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.beans.PListBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class DelegateAddToTableAction extends Action
{
    private Engine contentService = Engine.getInstance();
    ConnectionPool appConfig = ConnectionPool.getInstance();

    /**
     * Supplies the localized title and message for the database error box.
     */
    BundleCache   resourceBundles           = new BundleCache();

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
      HttpSession session =  request.getSession();

              
      // Requires a User under the session key "user"; without one the next line throws a
      // NullPointerException.
      User user = (User) session.getAttribute("user");
      Locale locale = user.getLocale();

      // The module filter, page filter and sorter are built anew on each call instead of read from
      // the session, so any filter or sort the user stored in the session is not applied here.
      ModuleFilterBean modFilter = new ModuleFilterBean(user.getLanguage());
      
      PageFilterBean pageFilter = new PageFilterBean();
      
      SortBean sorter   = new SortBean();

      Page[] page = null;
      PListBean[] pListBean = null;
          
      try
      {
          //Получение списка разделов
          Unit[] units;
          
          units = contentService.getUnits(user.getSiteId(),modFilter);
          //Вычисление типа модуля
          for (int i=0;i<units.length;i++){
                // Each unit's type is overwritten with display text for the user's language; a
                // type naming no known module becomes "".
                units[i].setType(resolveTypeDescription(units[i].getType(),servlet, session, user));
          }
          request.setAttribute("units",units);


          // Get page list
          if (pageFilter.isActive())
              page = contentService.findAccessiblePages(user.getId(), user.getSiteId(), sorter.getSortedColumn(), sorter.getSortDirection() == 1, pageFilter.getTitle(), pageFilter.getSection(), pageFilter.getAuthor(), pageFilter.getStatus(), pageFilter.getPublicity());
          else
              page = contentService.findAccessiblePages(user.getId(), user.getSiteId(), sorter.getSortedColumn(), sorter.getSortDirection() == 1, "", "", "", -1, -1);
  
          // One list bean per page, in the order findAccessiblePages returned them.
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
          // Returning here skips the Delegate update below; the JSP file name comes from the
          // session attribute iframereturn.
          return new Forward("/jsp/" + session.getAttribute("iframereturn"));
      }

      catch (CacheException ch)
      {
          // Only logged, so processing continues and pageslist may be stored as null while units
          // may be missing from the request.
          Log2.logError(this.getClass(), ch);
      }

      request.setAttribute("pageslist", pListBean);
      // сохраняем page_path
      String page_path = request.getParameter("page_path");
      // сохраняем module_id
      String module_id = request.getParameter("module_id");
      if ((page_path!=null) && (page_path.length()!=0))
      {
          // The table changes only for a non-empty page_path and a module_id that is present and
          // not "0". The session must hold a Delegate under "module", and module_id must parse as
          // a long or Long.valueOf throws NumberFormatException. Example: page_path "/a.html" with
          // module_id "12" calls delFromTable("/a.html") and then addToList("/a.html", 12L).
          if ((module_id!=null) && (!"0".equals(module_id)))
          {
              // Получаем ссылку на модуль
              Delegate currModule = (Delegate)request.getSession().getAttribute("module");
              // Удаляем ссылку из таблицы
              currModule.delFromTable(page_path);
              // Добавляем в таблицу новую страничку
              currModule.addToList(page_path,Long.valueOf(module_id));
          }  
      }

      return new Forward("/jsp/delegateDialog.jsp");

    }
    
     /**
      * Returns the type description stored under type+"type", or "" when absent; e.g. type "news"
      * reads key "newstype". The first call in a session fills a TreeMap with two entries per
      * module and caches it under "tableOfModules": name maps to description, and name+"type" maps
      * to type description. Later calls only read that map, so the text stays in the language the
      * user had at that first call.
      */
     private String resolveTypeDescription(String type, HttpServlet servlet, HttpSession session, User user)
     {
          String prop = "";
          TreeMap tableOfModules = new TreeMap();
          
          if (session.getAttribute("tableOfModules") == null)
          {

            String[] moduleName = new String[0];
            String[] moduleListStr = new String[0];
            // Get available modules
            ModulesDescriptionBean[] avalibleModules = ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath(""));
            
            if (avalibleModules != null)
            {
              // Allocate memory for module lists
              moduleListStr   = new String[avalibleModules.length];
              moduleName = new String[avalibleModules.length];

              // Full module lists
              for (int i=0; i<avalibleModules.length; i++)
              {
                if (avalibleModules[i]!= null )
                {
                    String name = avalibleModules[i].getName();
                    String className = avalibleModules[i].getClassName();
                    AbstractModule moduleInstance = null;
                    try
                    {
                        Class moduleClass = Class.forName(className);
                        Object object = moduleClass.newInstance();
                        moduleInstance = (AbstractModule)object;
                    }
                    catch(Exception e){Log2.logError(this.getClass(), e); continue;}
                    // Reached only when the module was created; a class that fails to load,
                    // instantiate or cast is logged and skipped by the continue above, so its
                    // units resolve to "".
                    String description =  moduleInstance.getDescription(user.getLanguage());
                    String typeDescription = moduleInstance.getTypeDescription(user.getLanguage());
                    tableOfModules.put(name,description);
                    tableOfModules.put(name+"type",typeDescription);
                    // Full lists
                    moduleListStr[i] = typeDescription;
                    moduleName[i] = name;
                }
              }
              
            }

              // Stored even when empty, so the module scan is not repeated for the rest of the
              // session.
              session.setAttribute("tableOfModules",tableOfModules); 

              if (tableOfModules.get(type+"type") != null)
              {
                   prop=(String)tableOfModules.get(type+"type");
              }

          }
          
          else 
          {
              tableOfModules = (TreeMap)session.getAttribute("tableOfModules");
              if (tableOfModules.get(type+"type") != null)
              {
                   prop=(String)tableOfModules.get(type+"type");
              }
              
          }              

        return prop;

    }
}
