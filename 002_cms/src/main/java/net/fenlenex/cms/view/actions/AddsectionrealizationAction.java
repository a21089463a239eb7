/*
 * Adds a language version of the section held in session attribute "esection" for the current
 * user's site, using request parameters "lang" and "realization". On success it queues logger
 * event 37 with the section name and the language's display name in the user's locale. A
 * DuplicateLanguageException leaves a localized warning in session attribute "hint", and the
 * request is still forwarded to the section language list.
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
import net.fenlenex.cms.base.exception.DuplicateLanguageException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Добавляет новую локализацию раздела
 * 
 */
public class AddsectionrealizationAction extends Action {
  
  /** (inheritDoc) */
  public synchronized Forward perform ( 
                                                 HttpServlet servlet,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response
                                              ) throws IOException, ServletException {

    Engine eng = Engine.getInstance();
    BundleCache cache = new BundleCache();
    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    String language = request.getParameter("lang");
    String realization = request.getParameter("realization");
    // The section comes from the session, not from the request, so it must be stored there before
    // this action is called.
    Section s = (Section) session.getAttribute("esection");
    
    try {
      eng.addSectionLanguage(language, realization, s, user.getSiteId());
      // The display name is computed in the user's locale by java.util.Locale, so "de" shown to a
      // user with an English locale gives "German".
      EventLog.queueLoggerEvent(37,
                      user,
                      new String [] {s.getName(), new Locale(language).getDisplayLanguage(locale)});
    } catch (DuplicateLanguageException e) {
      // A duplicate is treated as a warning, not an error. The hint is stored and execution falls
      // through to the normal forward below.
      String title = cache.getString(locale, "errorbox.warning_title");
      String txt = cache.getString(locale, "sectionlangspage.language_realization_exists");
      session.setAttribute("hint", new ErrorBoxBean(title, txt));
    } catch (DatabaseException e) {
      // Database errors are logged and passed on, so the user does not land on the list.
      Log2.logError(this.getClass(), e);
      throw new ServletException(e);
    }
    
    // Reached after success or after a duplicate language, so both cases end on the same list
    // page.
    return new Forward("/jsp/sectionlanguagerealizationlist.do");
  }
}
