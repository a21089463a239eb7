/*
 * Renders a template for display, first creating its XML and XSL content parts when it has none.
 * The site comes from the session user or, without a user, from the "sid" parameter, and the
 * language from the request or the site default. For a template whose XSLID is 0, two tokens are
 * saved from an empty EditableXslBuilder and wrapped in an XMLPart and a Limits record that are
 * linked to the template in both directions. PageHtmlUtil then renders the template; a "temp"
 * parameter also saves it, and bad numbers or store errors become HTTP error responses.
 */
package net.fenlenex.cms.view.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.CMSSystem;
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
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.support.PageHtmlUtil;

public class ViewTemplate extends ContextualizableServlet {

   /**
    * Application logic interface.
    */
   Engine logic = Engine.getInstance();
  
   
   /**
    * Builds template representation.
    * @param request the request that was picked up by this servlet.
    * @param response
    * the response that will be returned by this servlet.
    * @throws javax.servlet.ServletException
    * on servlet failure.
    * @throws java.io.IOException
    * on output failure.
    */
   public void execute(HttpServletRequest request,
           HttpServletResponse response)
           throws ServletException, IOException {
      // Must come before the getParameter calls so parameters decode as UTF-8.
      request.setCharacterEncoding("UTF-8");
      response.setContentType("text/html;" + CMSSystem.getCharset());
      PrintWriter out = response.getWriter();

      // Check the parameters first:
      HttpSession session = request.getSession();

      // The user may be absent here; every author id below then falls back to 0.
      User user = (User) session.getAttribute("user");
      String language =
         request.getParameter("language");
      String tid = request.getParameter("tid");
      String sid = request.getParameter("sid");
      try {
         Site site = null;
         if (user != null) {
            site = this.logic.getSite(user.getSiteId());
         } else {
            // Without a user the "sid" parameter is required; a null or non-numeric sid makes
            // parseLong throw NumberFormatException, answered with 400.
            site = this.logic.getSite(Long.parseLong(sid));
         }
         if (language == null) {
            language = site.getLanguage();
         }
         // Without "tid" nothing is written.
         if (tid != null) {
            long id = Long.parseLong(tid);
            // Stays empty when no template matches, so an empty body is printed.
            String html = "";
            // Find template by id, site and language
             Template template = logic.getTemplate(id, site.getId(), language);
            if (template != null) {
               // XSLID 0 marks a template that has no content parts yet.
               if (template.getXSLID() == 0) {
                  // Create initial content parts for the template ...
                  EditableXslBuilder editor = new EditableXslBuilder("", "");
                  Token xxml = new Token(editor.getTemplate());
                  // The saved XML token's id becomes the XMLPart's content id.
                  Entity entity = logic.saveToken(xxml, site.getId());

                  XMLPart part = new XMLPart();
                  part.setContentID(entity.getId());
                  XMLPart savedXmlPart = logic.saveXmlPart(part, site.getId());


                  Token xxsl = new Token(editor.getStylesheet());
                  entity = logic.saveToken(xxsl, site.getId());
                  Limits limits = new Limits();
                  // The Limits record holds the XSL token id in maxCount and the XMLPart id in
                  // warnSize; ViewBackupTemplate reaches the XSL token through maxCount the same
                  // way.
                  limits.setMaxCount(entity.getId());
                  limits.setWarnSize(savedXmlPart.getId());
                  Limits savedLimits = logic.saveLimits(limits, site.getId());

                  template.setXMLID(savedXmlPart.getId());
                  template.setXSLID(savedLimits.getId());
                  // After saving, the Limits record is linked back to the template through
                  // minSize, enabled, and given the template's language and author before
                  // updateLimits stores it again.
                  savedLimits.setMinSize(template.getId());
                  savedLimits.setEnabled(true);
                  template.setDraft(true);
                  savedLimits.setLanguage(template.getLanguage());
                  savedLimits.setAuthorId(user == null ? 0L : user.getId());
                  template.setAuthorId(user == null ? 0L : user.getId());
                  logic.updateLimits(savedLimits, site.getId(), user == null ? 0L : user.getId(), session.getId());

                  // The XMLPart likewise gets the template id as its dataID and the template's
                  // language.
                  savedXmlPart.setDataID(template.getId());
                  savedXmlPart.setLanguage(template.getLanguage());
                  logic.updateXmlPart(savedXmlPart, site.getId(), user == null ? 0L : user.getId(), session.getId());
               }
               // Rendering uses the engine's transform source for this id, site and language,
               // along with the request parameters and the session.
               String render = 
                 PageHtmlUtil.renderTemplate(logic.getTransformSource(id,site.getId(),language),
                      template, language, user, site.getId(), request.getParameterMap(),session,false);
               int bodyEnd = (render.toLowerCase().indexOf("</body>"));
               html =render;
            }
            out.print(html);
            // With "temp" present the template is read again and saved through updateData after
            // the HTML is printed; failures are only logged.
            if (request.getParameter("temp") != null) {
               // Save template as it was already prepared
               try {
                  logic.updateData(logic.getTemplate(id, site.getId(), language), site.getId(), user == null ? 0L : user.getId(), session.getId());
               } catch (Exception ignore) {
                  Log2.logError(this.getClass(),ignore);
               }
            }

         }
      } catch (NumberFormatException ex) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      } catch (DatabaseException ex) {
         // Store and cache failures are logged and answered with 500.
         Log2.logError(this.getClass(),ex);
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (ResourceStoreException ex) {
         Log2.logError(this.getClass(),ex);
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }  catch (CacheException ex) {
         Log2.logError(this.getClass(),ex);
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
   }
}
