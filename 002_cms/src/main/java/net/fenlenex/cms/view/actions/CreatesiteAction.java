/*
 * Opens the settings form for a new site. It first checks the site license and that at least one
 * site administrator has no site yet. Defaults come from the system record: its language and SMTP
 * settings, id 0, empty name fields, and the free administrators as the choice list. A
 * DatabaseException leads to an error page, while any RuntimeException raised in the outer try is
 * shown as a site-license hint on the site list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SiteSettingBean;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class CreatesiteAction extends net.fenlenex.cms.view.controller.Action
{
   Engine contentLogic = Engine.getInstance();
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
      CMSSystem cms = new CMSSystem();
      User [] users;
      Locale locale = currentUser.getLocale();

      try
      {
         // если лиценция не позволяет
         contentLogic.checkSiteLicense(locale);

         CMSSystem system = null;

         try
         {
            system = contentLogic.getSystem();
            // Only administrators without a site are offered, and with none left a new site cannot
            // be set up.
            users = contentLogic.getUnassignedSiteAdministrators();
         }
         catch (DatabaseException e)
         {
            String executionHint = bundleCache.getString(locale, "errors.databaseexception");
            return new ErrorForward(req, executionHint, session.getAttribute("returnaction").toString());
         }
         // An empty list stops here with a hint and a return to the site list.
         if (users.length == 0)
         {
         	 String message = bundleCache.getString(locale, "errorbox.warning_title");
         	 String executionHint = bundleCache.getString(locale, "errors.no_free_site-admins");
             session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
             return new Forward("/jsp/sites.do");
         }
         else
         {
            // формируем стандартнае настройки
            SiteSettingBean siteSettingBean = new SiteSettingBean(0, "", "", system.getLanguage(),
                               null, users, system.getSmtpHost(), system.getSmtpPort(),
                               false, system.getSmtpLogin(), system.getSmtpPass(), false);

            // The settings page gets the admin flag in the request.
            req.setAttribute("isadmin",  new Boolean(true));
            // Return and cancel both point to the site list, and "sid" is "0" to match the id 0
            // given to the bean.
            session.setAttribute("returnaction", "/jsp/sites.do");
            session.setAttribute("cancelaction", "/jsp/sites.do");
            session.setAttribute("sid", "0");
            session.setAttribute("sitesetting", siteSettingBean);
            return new Forward("/jsp/sitesettings.jsp");
         }

      }
      catch (DatabaseException e)
      {
         String executionHint = bundleCache.getString(locale, "errors.databaseexception");
         // Here "returnaction" still holds whatever earlier action set, because it is reassigned
         // only on the success path.
         return new ErrorForward(req, executionHint, session.getAttribute("returnaction").toString());
      }
      catch(RuntimeException rex)
      {
         // Any RuntimeException, not only a license refusal, ends up with the
         // "errors.notSiteLicense" message.
         String message = bundleCache.getString(locale, "errorbox.warning_title");
         String executionHint = bundleCache.getString(locale, "errors.notSiteLicense");
         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
         return new Forward("/jsp/sites.do");
      }
   }
}
