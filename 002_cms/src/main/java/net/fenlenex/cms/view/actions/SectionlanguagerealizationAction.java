/*
 * Prepares the language-realization page for the section being edited, which is held in the
 * session under "esection". It loads the site's realization language codes, sorts them by their
 * names in the user's locale and builds a heading from a bundle text plus the quoted section name.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.LocaleNameComparator;

public class SectionlanguagerealizationAction extends Action
{
  public SectionlanguagerealizationAction()
  {
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Engine contentService = Engine.getInstance();
    BundleCache bundleCache = new BundleCache();
    HttpSession session = request.getSession();
    User user = (User)session.getAttribute("user");
    Locale locale = user.getLocale();
    // Only getName is used on the section, so the Entity type is enough here.
    Entity section = (Section)session.getAttribute("esection");
    try
    {
      String languages[] = contentService.getSite(user.getSiteId()).getLanguageRealizations();
      // Sorts the returned array in place, ordering codes by the names LocaleNameComparator gives
      // for the user's locale.
      Arrays.sort(languages, new LocaleNameComparator(locale));
      request.setAttribute("languages", languages);
    }
    catch(DatabaseException e)
    {
      // Rethrown as an IOException carrying the message, since perform may only throw IOException
      // or ServletException.
      throw new IOException(e.getMessage());
    }
    // With a bundle text X and a section named News, the heading reads X 'News'.
    request.setAttribute("heading", (new StringBuffer()).append(bundleCache.getString(locale, "sectionlangspage.heading")).append(" '").append(section.getName()).append(
        "'").toString());
    request.setAttribute("returnaction", "/jsp/editsectionattr.do");
    return new Forward("/jsp/section_language_realization.jsp");
  }
}
