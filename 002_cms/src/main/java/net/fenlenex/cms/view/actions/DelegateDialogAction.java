/*
 * Opens the delegate dialog and puts the site's units and the user's accessible pages into the
 * request for delegateDialog.jsp. Before loading, it makes sure the session holds a page filter
 * and a sorter; DelegateDelFromTableAction and DelegateListsAction later read those same
 * attributes. Each unit's type is replaced by its module's type description through
 * resolveTypeDescription, which builds a per-session cache of module descriptions on first use. A
 * DatabaseException sends the user to the session's iframereturn page with an error box instead.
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
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.beans.PListBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class DelegateDialogAction extends Action
{

    Engine contentService = Engine.getInstance();
    ConnectionPool appConfig = ConnectionPool.getInstance();

    BundleCache resourceBundles = new BundleCache();

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
      HttpSession session =  request.getSession();
      User user = (User) session.getAttribute("user");
      Locale locale = user.getLocale();

      // Rebuilt from the user's language on each call and never stored in the session.
      ModuleFilterBean modFilter = new ModuleFilterBean(user.getLanguage());
      
      // Инициализация фильтра страниц и сортировки, если они еще не были инициализированы
      PageFilterBean pageFilter;
      // Created only when absent, so filter and sort choices already in the session survive
      // reopening the dialog.
      if (session.getAttribute("pagesfilter") == null)
      {
        session.setAttribute("pagesfilter", new PageFilterBean());
      }
      if (session.getAttribute("pagesorter") == null)
      {
          session.setAttribute("pagesorter", new SortBean());
      }
      pageFilter = (PageFilterBean) session.getAttribute("pagesfilter");
      SortBean sorter = (SortBean) session.getAttribute("pagesorter");

      Page[] page = null;
      PListBean[] pListBean = null;
          
      String page_path = request.getParameter("page_path");

      try
      {
          //Получение списка разделов
          Unit[] units;
          
          units = contentService.getUnits(user.getSiteId(),modFilter);
          //Вычисление типа модуля
          for (int i=0;i<units.length;i++){
                // A unit whose type names no known module ends up with an empty type.
                units[i].setType(resolveTypeDescription(units[i].getType(),servlet, session, user));
          }
          request.setAttribute("units",units);


          // Get page list
          if (pageFilter.isActive())
              page = contentService.findAccessiblePages(user.getId(), user.getSiteId(), sorter.getSortedColumn(), sorter.getSortDirection() == 1, pageFilter.getTitle(), pageFilter.getSection(), pageFilter.getAuthor(), pageFilter.getStatus(), pageFilter.getPublicity());
          else
              page = contentService.findAccessiblePages(user.getId(), user.getSiteId(), sorter.getSortedColumn(), sorter.getSortDirection() == 1, "", "", "", -1, -1);
  
          // One list bean per returned page, same order.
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
          // iframereturn is read from the session as a JSP file name under /jsp/.
          return new Forward("/jsp/" + session.getAttribute("iframereturn"));
      }
      catch (CacheException ch)
      {
          // Only logged; the dialog still renders, possibly with pageslist null.
          Log2.logError(this.getClass(), ch);
      }

      request.setAttribute("pageslist", pListBean);

      return new Forward("/jsp/delegateDialog.jsp");
    }
    
     /**
      * Looks up type+"type" in the session's module table and returns "" when it is missing; e.g.
      * type "news" reads key "newstype". The table is built once per session: every descriptor
      * from ModuleSupport is instantiated by reflection and adds name→description and
      * name+"type"→type description. All entries use the language the user had at that time.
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
                    // Modules that fail to load, instantiate or cast were logged and skipped by
                    // the continue above, so they have no entries.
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

              // Saved even when empty, so later calls in this session never rescan the modules.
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
