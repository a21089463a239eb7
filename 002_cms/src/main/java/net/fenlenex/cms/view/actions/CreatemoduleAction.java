/*
 * Creates the module whose type is named by the "type" parameter and forwards to that module's
 * configuration page. Module descriptions are read from the web application's real path, and names
 * are compared without regard to case. The first match is instantiated by reflection from its
 * class name and given the user's site id. The instance is stored in the session as "module".
 * Class-loading failures and the no-match case store a hint and return to the session
 * "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.controller.Forward;

public class CreatemoduleAction extends net.fenlenex.cms.view.controller.Action
{
   

   /**
    * process
    *
    * @param req HttpServletRequest
    * @param res HttpServletResponse
    * @return Forward object denoted by key for this action
    * @throws ServletException
    */
   public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
   throws IOException, ServletException
   {
      BundleCache bundleCache = new BundleCache();
      HttpSession session = req.getSession();
      User currentUser = (User)session.getAttribute("user");
      Locale locale = currentUser.getLocale();

      String moduleName = req.getParameter("type");
      // The list is rebuilt on every call from the directory returned by getRealPath(".").
      ModulesDescriptionBean [] modules = ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath("."));
      AbstractModule module = null;
      for (int i = 0; i < modules.length; i++)
      {
         ModulesDescriptionBean description = modules[i];
         // equalsIgnoreCase returns false for a null argument, so a request without "type" matches
         // nothing and ends in the no-module branch.
         if (description.getName().equalsIgnoreCase(moduleName))
         {
            try
            {
               // Class.newInstance needs an accessible no-argument constructor. Each reflection
               // failure is logged and mapped to its own localized hint.
               module = (AbstractModule)Class.forName(description.getClassName()).newInstance();
               module.setSiteId(currentUser.getSiteId());
            }
            catch (ClassNotFoundException e)
            {
               Log2.logError(this.getClass(), e);
               String message = bundleCache.getString(locale, "errorbox.warning_title");
               String executionHint = bundleCache.getString(locale, "errors.classnotfoundexception");
               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward(session.getAttribute("returnaction").toString());
            }
            catch (IllegalAccessException e)
            {
               Log2.logError(this.getClass(), e);
               String message = bundleCache.getString(locale, "errorbox.warning_title");
               String executionHint = bundleCache.getString(locale, "errors.illegalaccessexception");
               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward(session.getAttribute("returnaction").toString());
            }
            catch (InstantiationException e)
            {
               Log2.logError(this.getClass(), e);
               String message = bundleCache.getString(locale, "errorbox.warning_title");
               String executionHint = bundleCache.getString(locale, "errors.instantiationexception");
               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward(session.getAttribute("returnaction").toString());
            }
            // The loop stops at the first matching description, so later ones with the same name
            // are ignored.
            break;
         }
      }

      if (module != null)
      {
         session.setAttribute("module", module);
         // Navigation continues at whatever URL the module reports for its configuration.
         return new Forward(module.getConfigurationURL());
      }
      else
      {
         String message = bundleCache.getString(locale, "errorbox.warning_title");
         // When no description matches, the same instantiation-error message is shown.
         String executionHint = bundleCache.getString(locale, "errors.instantiationexception");
         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
         return new Forward(session.getAttribute("returnaction").toString());
      }
   }
}
