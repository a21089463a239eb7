/*
 * Gives an existing template default starting contents and commits it. It reads the template id
 * from "tid" and loads that template in the site's main language. EditableXslBuilder supplies
 * template and stylesheet text, each saved as a Token and wrapped in an XMLPart or a Limits
 * entity, whose ids are set on the template before Engine.createData writes it. On success it
 * forwards to the template editor for that template. Parse and database failures produce an
 * ErrorForward, and logic and cache failures go back to "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.EditableXslBuilder;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Закладывает пустой шаблон
 * 
 */
public class AddtemplateAction extends Action {

  /** Обслуживает шаблоны и их содержимое */
  Engine eng = Engine.getInstance();

  /** (inheritDoc) */
  public synchronized Forward perform ( 
                                                 HttpServlet servlet,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response
                                              ) throws IOException, ServletException {

    BundleCache cache = new BundleCache();
    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
    String tID = request.getParameter("tid");
    long templateID = 0;
    Template template;
    
    
    try {
      // A missing or non-numeric "tid" makes Long.parseLong throw NumberFormatException, which
      // becomes an error page carrying the exception message.
      templateID = Long.parseLong(request.getParameter("tid"));
    } catch (NumberFormatException e) {
      return new ErrorForward(request, e.getMessage());
    }

    try {
      Site activeSite = eng.getSite(user.getSiteId());
      // The site is loaded only to learn its main language, which selects the version of the
      // template that is read.
      template = eng.getTemplate(templateID, user.getSiteId(), activeSite.getLanguage());
    } catch (DatabaseException e) {
      String txt = cache.getString(locale, "errors.databaseexception");
      return new ErrorForward(request, txt);
    }

    try {
      // define predefined xsl and xml contents
      EditableXslBuilder builder = new EditableXslBuilder("", "");
      String xsl = builder.getTemplate();
      String xslData = builder.getStylesheet();

      // create tokens for the contents
      Token token = new Token(xsl);
      // Each save returns an Entity whose id links to the next object: the first token's entity id
      // becomes the XMLPart's content id.
      Entity entity = eng.saveToken(token, user.getSiteId());
      XMLPart xmlPart = new XMLPart();
      xmlPart.setContentID(entity.getId());
      Entity xmlPartEntity = eng.saveXmlPart(xmlPart, user.getSiteId());

      // The second token holds the stylesheet text. Its entity id is stored with setMaxCount on a
      // Limits object, and the saved Limits entity's id is what the template records as its XSL
      // id.
      token = new Token(xslData);
      entity = eng.saveToken(token, user.getSiteId());
      Limits limits = new Limits();
      limits.setMaxCount(entity.getId());
      Entity limitsEntity = eng.saveLimits(limits, user.getSiteId());

      // The template keeps only the two wrapper ids, the XMLPart for XML and the Limits for XSL,
      // not the token ids.
      template.setXMLID(xmlPartEntity.getId());
      template.setXSLID(limitsEntity.getId());
      // finally commit template to the database
      eng.createData(template, user.getSiteId(), user.getId(),
          session.getId());
    } catch (ResourceStoreException e) {
      String title = cache.getString(locale, "errorbox.warning_title");
      String txt = cache.getString(locale, "errors.logicexception");
      session.setAttribute("hint", new ErrorBoxBean(title, txt));
      return new Forward(
          session.getAttribute("returnaction").toString());
    } catch (CacheException e) {
      // A CacheException returns to "returnaction" without setting a hint, unlike the
      // ResourceStoreException case above.
      return new Forward(
          session.getAttribute("returnaction").toString());
    } catch (DatabaseException e) {
      String txt = cache.getString(locale, "errors.databaseexception");
      return new ErrorForward(request, txt,
          session.getAttribute("returnaction").toString());
    }

    // The URI uses the template's own id, so id 12 gives "/templateeditor?tid=12".
    String uri = new StringBuffer().append("/templateeditor?tid=").append(
        template.getId()).toString();

    return new Forward(uri);
  }

}
