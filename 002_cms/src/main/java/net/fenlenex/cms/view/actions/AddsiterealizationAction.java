/*
 * Adds a language version to the current user's site from request parameter "lang". It loads the
 * site and refuses the site's own main language by raising SiteLanguageExistsException on the
 * spot. Otherwise it calls Engine.addSiteLanguage and queues logger event 39 with the language's
 * display name in the user's locale. The refusal becomes a localized warning in session attribute
 * "hint", while a DatabaseException becomes an IOException.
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
import net.fenlenex.cms.base.exception.SiteLanguageExistsException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
* Добавляет новую локализацию сайта
*
*/
public class AddsiterealizationAction extends Action {

  /** Объект, обслуживающий сайт */
  Engine eng = Engine.getInstance();
  
  /** (inheritDoc) */
  public synchronized Forward perform ( HttpServlet servlet,
                                        HttpServletRequest request,
                                        HttpServletResponse response
                                      ) throws IOException, ServletException {

    BundleCache cache = new BundleCache();
    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    String language = request.getParameter("lang");
    Site site;
    
    try {
      site = eng.getSite(user.getSiteId());

      try {

        // Only the site's main language is compared here. The inner catch turns this case into a
        // warning, so the user still reaches the language list.
        if (site.getLanguage().equals(language)) {
          throw new SiteLanguageExistsException();
        }

        eng.addSiteLanguage(site, language);
        EventLog.queueLoggerEvent(39,
            user,
            new String[]{new Locale(language).getDisplayLanguage(locale)});
      } catch (SiteLanguageExistsException e) {
        String title = cache.getString(locale, "errorbox.warning_title");
        String txt = cache.getString(locale, "errors.site_language_realization_exists");
        session.setAttribute("hint", new ErrorBoxBean(title, txt));
      }
    } catch (DatabaseException e) {
      // Only the message is kept: the DatabaseException itself is not passed to the IOException as
      // its cause.
      throw new IOException(e.getMessage());
    }

    // A new language and a refused one both end on the site language list.
    return new Forward("/jsp/sitelanguageslist.do");
  }
}
