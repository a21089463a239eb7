/*
 * Lists the language realizations of the section under edit, read from the session's "esection",
 * for an iframe page. It asks Engine to load the realizations into that Section object, then turns
 * each key/value pair into a SectionLanguageRealizationBean in the same order.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.SectionLanguageRealizationBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SectionlanguagerealizationlistAction extends Action
{
  public SectionlanguagerealizationlistAction()
  {
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Engine contentService = Engine.getInstance();
    HttpSession session = request.getSession();
    User user = (User)session.getAttribute("user");
    Section section = (Section)session.getAttribute("esection");
    try
    {
      // A database failure is only logged; the list is then built from whatever realizations the
      // Section object already holds.
      contentService.loadSectionRealization(section, user.getSiteId());
    }
    catch(DatabaseException e)
    {
      Log2.logError(getClass(), e);
    }
    net.fenlenex.cms.kernel.Section.LanguageRealization lang_maps[] = section.getLanguageRealizationsArray();
    SectionLanguageRealizationBean realizations[] = new SectionLanguageRealizationBean[lang_maps.length];
    // One bean per realization, keeping key and value, so an empty realization array yields an
    // empty list rather than an error.
    for(int i = 0; i < realizations.length; i++)
      realizations[i] = new SectionLanguageRealizationBean(lang_maps[i].getKey(), lang_maps[i].getValue());

    request.setAttribute("realizations", realizations);
    return new Forward("/jsp/iframe_section_language_realization.jsp");
  }
}
