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
 * Forwards to the template view after checking that the requested template exists.
 */
public class ViewtemplateAction extends Action {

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
    String tid = request.getParameter("tid");

    if (tid == null) {
      tid = (String) session.getAttribute("tid");
    }

    try {
      long templateID = Long.parseLong(tid);

      // use site language if no language has been specified
      if (language == null) {
        language = engine.getSite(user.getSiteId()).getLanguage();
      }
      // a template id of 0 is not checked
      if (templateID != 0 && engine.getTemplate(templateID, user.getSiteId(), language) == null) {
        BundleCache bundles = new BundleCache();
        String errorText = bundles.getString(locale, "errors.entitynotfoundexception");
        return (new ErrorForward(request, errorText, null));
      } else {
        return (new Forward("/viewtemplate"));
      }
    } catch (Exception e) {
      return (new ErrorForward(request, e.getMessage()));
    }
  }
}
