package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Forwards to the page view after checking that the requested page exists.
 */
public class ViewpageAction extends Action {

  /**
   * Performs the appropriate action according to the users dialog input.
   */
  public Forward perform(
      HttpServlet servlet,
      HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    Engine engine = Engine.getInstance();

    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();

    String language = request.getParameter("language");
    String pid = request.getParameter("pid");

    if (pid == null) {
      pid = (String) session.getAttribute("pid");
    }

    try {
      long pageID = Long.parseLong(pid);

      // use site language if no language has been specified
      if (language == null) {
        language = engine.getSite(user.getSiteId()).getLanguage();
      }

      // a page id of 0 is not checked
      if (pageID != 0 && engine.getPage(pageID, user.getSiteId(), language) == null) {
        BundleCache bundles = new BundleCache();
        String errorText = bundles.getString(locale, "errors.entitynotfoundexception");
        return (new ErrorForward(request, errorText, null));
      } else {
        return (new Forward("/viewpage"));
      }
    } catch (Exception e) {
      return (new ErrorForward(request, e.getMessage()));
    }
  }
}
