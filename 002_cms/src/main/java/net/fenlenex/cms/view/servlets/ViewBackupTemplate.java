/*
 * Renders one backed-up version of a template as an HTML page for the user stored in the session.
 * The "version" parameter is split into major and minor numbers, and the backed-up template and
 * the backups of its XML and XSL content tokens are loaded, transformed and passed through
 * dead-link removal. When the parser reports no change, the live XML and XSL tokens are
 * overwritten from an EditableXslBuilder and the page is rendered again from them. The result then
 * gets the template name as its title, expanded module tags and a hidden session iframe before it
 * is printed; engine errors print a localized message instead.
 */
package net.fenlenex.cms.view.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.EditableXslBuilder;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.ModuleTagProcessor;
import net.fenlenex.cms.logic.util.TemplateParser;
import net.fenlenex.cms.resource.BundleCache;

public class ViewBackupTemplate extends ContextualizableServlet {

   /**
    * Builds HTML page from the template.
    * @param request the request that was picked up by this servlet.
    * @param response the response that will be returned by this servlet.
    */
   public void execute(HttpServletRequest request,
         HttpServletResponse response)
        throws ServletException, IOException {

        // Application logic interface.
        Engine logic = Engine.getInstance();
        // Cached bundle.
        BundleCache cache = new BundleCache();
        String tid = null;
        String version = null;
        long templateId = 0;
        Locale loc = null;
        // The request encoding has to be set before the first getParameter call, otherwise
        // parameters are decoded with the container default.
        request.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;" + CMSSystem.getCharset());

        PrintWriter out = response.getWriter();

        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        // Check the parameters first

        tid = request.getParameter("tid");
        HttpSession session = request.getSession();
        session.setAttribute("mode","surfview.do");
        User user = (User) session.getAttribute("user");
        
        loc = user.getLocale();
        // Seek for concrete version number:
        version = request.getParameter("version");

        if (tid != null) {
            templateId = Long.parseLong(tid);
        }

        // Without a "version" parameter nothing is printed and the response body stays empty.
        if (version != null) {
            try {
                // The version must look like "major,minor": for "3,2" currentMajor is "3" and
                // currentMinor is "2"; a value with no comma makes indexOf return -1 and substring
                // throw.
                String currentMajor = version.substring(0, version.indexOf(","));
                String currentMinor = version.substring(version.indexOf(",") + 1);
                long major = Long.parseLong(currentMajor);
                long minor = Long.parseLong(currentMinor);
                // The content backups below are looked up by the major number alone, so "3,2" and
                // "3,5" load the same XML and XSL backups.
                long currentVersion = major;

                String language =
                       request.getParameter("language");
                if (language == null) {
                    Site site =
                            logic.getSite(user.getSiteId());
                    language = site.getLanguage();
                }

                Template template = logic.getTemplateBackup(
                        templateId, user.getSiteId(), major,language);
                Token xml =
                        logic.getContentBackup(logic.getXmlPart(
                                  template.getXMLID(), user.getSiteId()).getContentID(),
                                  user.getSiteId(),
                                  currentVersion );
                // The XSL side goes through a Limits record whose maxCount holds the id of the XSL
                // token, the same link ViewTemplate sets up when it creates the parts.
                Token xsl =
                        logic.getContentBackup(logic.getLimits(
                                   template.getXSLID(), user.getSiteId()).getMaxCount(),
                                   user.getSiteId(),
                                   currentVersion );
                TemplateTransformer trn = new TemplateTransformer(xsl.getValue(),xml.getValue());
                String html = trn.render(user.getSiteId(),false);
                TemplateParser parser = new TemplateParser();
                html = parser.removeDeadLinks(html, language);
                // When nothing was modified, the live (not backup) XML and XSL tokens are
                // rewritten from an EditableXslBuilder built on the rendered HTML, saved under
                // this user and template, and the page is rendered again from the saved values, so
                // this view request writes to the store.
                if (!parser.isModified()) {
                   // Rebuild the content parts from the parsed result ...
                 EditableXslBuilder editor = new EditableXslBuilder(html,"");
                 Token xxml = logic.getToken(logic.getXmlPart(template.getXMLID(), user.getSiteId()).getContentID(),user.getSiteId());
                 xxml.setValue(editor.getTemplate());
                 logic.updateToken(xxml, user.getSiteId(), user.getId(), templateId);
                 Token xxsl = logic.getToken(logic.getLimits(template.getXSLID(), user.getSiteId()).getMaxCount(),user.getSiteId());
                 xxsl.setValue(editor.getStylesheet());
                 logic.updateToken(xxsl, user.getSiteId(), user.getId(), templateId);
                 trn = new TemplateTransformer(xxsl.getValue(), xxml.getValue());
                 html = trn.render(user.getSiteId(),false);
                }

               
               String title = template.getName();
               // Indexes are taken on a lower-cased copy so tags match in any case, then used to
               // cut the text; the trailing space carries into the output.
               String nonNullTmpl = html+" ";
               int start = nonNullTmpl.toLowerCase().indexOf("<title");
               int end = nonNullTmpl.toLowerCase().indexOf("</title>");
               // With an existing title, everything from "<title" up to "</title>" is replaced:
               // "<head><title>Old</title>" becomes "<head><title>Name</title>", keeping the
               // original closing tag.
               if (start!=-1&&end!=-1&&start<end) {
                  html =   nonNullTmpl.substring(0,start)+"<title>" + title +nonNullTmpl.substring(end);
               } else {
                 start = nonNullTmpl.toLowerCase().indexOf("</head");
                 if (start!=-1) {
                     html =   nonNullTmpl.substring(0,start) + "<title>" + title + "</title>"+nonNullTmpl.substring(start);
                 } else {
                     // No head either: a head with the title goes after the ">" that closes the
                     // "<html" tag; with no "<html", indexOf from -1 searches from the start, and
                     // with no ">" at all end is -1 so the head is prepended.
                     start = nonNullTmpl.toLowerCase().indexOf("<html");
                     end =  nonNullTmpl.toLowerCase().indexOf(">",start);
                     html =   nonNullTmpl.substring(0,end+1) + "<head><title>" + title + "</title></head>"+nonNullTmpl.substring(end+1);
                 }
               }

                ModuleTagProcessor proc = new ModuleTagProcessor();
                html = proc.replaceModules(
                              html, request.getParameterMap(),user.getSiteId(),templateId, language);

                // A page without "</body" gets an empty body inserted after the first ">" at or
                // after "</head", so the iframe step below finds a "</body" to go in front of.
                int bodyStart = html.toLowerCase().indexOf("</body");
                if (bodyStart==-1) {
                   bodyStart = html.indexOf(">",html.toLowerCase().indexOf("</head"));
                   html = html.substring(0,bodyStart+1)+ "<body></body>" +
                           html.substring(bodyStart+1);
                }
                int bodyEnd = (html.toLowerCase().indexOf("</body"));
                // A zero-size iframe loads the client-check page with the session id in the URL
                // path as ";jsessionid=", so that request joins this session even without a
                // cookie.
                String appended = html.substring(0, bodyEnd) + "<iframe src=\""
                        + FrontOffice.CONTEXT + "/jsp/clientchecking;jsessionid="
                        + session.getId()
                        + "\" width=0 height=0></iframe>"
                        + html.substring(bodyEnd);

                 out.println(appended);

             } catch (ResourceStoreException ex) {
                // Each handler prints a message for the user's locale and returns; nothing of the
                // page was printed yet, since println comes last in the try block.
                out.println(cache.getString(loc, "errors.logicexception"));
                return;
             } catch (DatabaseException ex) {
                out.println(cache.getString(loc, "errors.databaseexception"));
                return;
             } catch (CacheException ex) {
                out.println(cache.getString(loc, "errors.entitynotfoundexception"));
                return;
             }  catch (TransformerException ex) {
                out.println(cache.getString(loc, "errors.transformerexception"));
                return;
             }
        }


    }

}
