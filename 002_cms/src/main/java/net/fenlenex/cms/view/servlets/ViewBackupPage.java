/*
 * Renders an archived version of a page for the user signed in to the session. The version
 * parameter is split at its comma into a backup date and a page id. The page is looked up in the
 * requested language, or else in the site's language, and its content is read as it stood at that
 * date. That XML is then rendered through the page template's XSL with TemplateTransformer.
 * Failures are written into the response as messages from the bundle under "errors.*" instead of
 * being thrown.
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.resource.BundleCache;

/**
 * Shows an archived version of a page: the page's content as it was at the backup date, rendered
 * with the page's template. The version is given as "date,pageId", the form that the version
 * list and RollversionAction use.
 */
public class ViewBackupPage extends ContextualizableServlet {

   public void execute(HttpServletRequest request,
         HttpServletResponse response)
        throws ServletException, IOException {

        Engine logic = Engine.getInstance();
        BundleCache cache = new BundleCache();
        // Set before any parameter is read, since the encoding only applies to parameters parsed
        // after it.
        request.setCharacterEncoding("UTF-8");
        // The content type, with its charset, is set before getWriter so that the writer encodes
        // with that charset.
        response.setContentType("text/html;" + CMSSystem.getCharset());
        PrintWriter out = response.getWriter();
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");

        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        Locale loc = user.getLocale();
        String version = request.getParameter("version");
        // Without a version nothing is written, and the response stays empty.
        if (version == null) {
            return;
        }
        try {
            // For "1200,45" the text before the comma gives date 1200, and the text after it gives
            // page id 45.
            long date = Long.parseLong(version.substring(0, version.indexOf(",")));
            long pid = Long.parseLong(version.substring(version.indexOf(",") + 1));
            String language = request.getParameter("language");
            if (language == null) {
                language = logic.getSite(user.getSiteId()).getLanguage();
            }
            Page page = logic.getPage(pid, user.getSiteId(), language);
            Token xml = logic.getContentBackup(logic.getXmlPart(page.getXMLID(), user.getSiteId()).getContentID(),
                    user.getSiteId(), date);
            // The template's XSL token is fetched by the id that getMaxCount returns on the
            // template's getLimitsRealization result for this language.
            Token xsl = logic.getToken(logic.getLimitsRealization(page.getTemplateID(), language,
                    user.getSiteId()).getMaxCount(), user.getSiteId());
            // A date with no content backup gives the not-found message instead of a rendering.
            if (xml == null) {
                out.println(cache.getString(loc, "errors.entitynotfoundexception"));
                return;
            }
            TemplateTransformer trn = new TemplateTransformer(xsl.getValue(), xml.getValue());
            out.println(trn.render(user.getSiteId(), false));
        } catch (DatabaseException ex) {
            out.println(cache.getString(loc, "errors.databaseexception"));
        } catch (CacheException ex) {
            out.println(cache.getString(loc, "errors.entitynotfoundexception"));
        } catch (TransformerException ex) {
            out.println(cache.getString(loc, "errors.transformerexception"));
        }
    }
}
