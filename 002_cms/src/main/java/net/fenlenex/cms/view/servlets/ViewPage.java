/*
 * Renders a stored page as HTML for the user held in the session. The page id comes from the "pid"
 * parameter or, failing that, the session's "pid" attribute, and the language from the "language"
 * parameter or the site default. An id of 0 prints a warning, a failed permission check prints an
 * error page, and otherwise the engine's transformer output is rendered by PageHtmlUtil. A "temp"
 * parameter then also saves the page through updateData; engine exceptions print a message and end
 * the request.
 */
package net.fenlenex.cms.view.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ProcessingException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.PageHtmlUtil;

/**
* Servlet that builds final HTML page from XML page and returns it by
* called browser over HTTP.
*/
public class ViewPage extends ContextualizableServlet {
    
    /** Content type of the generated pages. */
    private static final String contentType = "text/html;"+CMSSystem.getCharset();
    
    /** Application logic interface. */
    Engine logic = Engine.getInstance();
    /**
     * The engine handle and this bundle cache are instance fields, shared by all requests this
     * servlet instance serves.
     */
    BundleCache cache = new BundleCache();
    
    
    /** Builds HTML page from site definition.
     * @param request the request that was picked up by this servlet.
     * @param response the response that will be returned by this servlet.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        String pageid = null;
        // Content type is set before getWriter so its charset governs the writer.
        response.setContentType(contentType);
        PrintWriter out = response.getWriter();
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        // You have to check the parameters first:
        HttpSession session = request.getSession();
        session.setAttribute("mode","viewpage.do");
        pageid = request.getParameter("pid");
        User user = (User) session.getAttribute("user");
        Locale loc = user.getLocale();
        String language = request.getParameter("language");
        try {
            // The site is fetched on every request, even when "language" is supplied and its
            // default is not needed.
            Site site = this.logic.getSite(user.getSiteId());
            if (language == null) {
                // Use the site's default language
                // code as a fallback.
                language = site.getLanguage();
            }
            if (pageid==null) {
                // Read it from session in that case ...
                pageid = (String)session.getAttribute("pid");
            }
            // If neither the request nor the session supplies an id, nothing is written.
            if (pageid!=null) {
                long pid = Long.parseLong(pageid);
                // Id 0 is treated as no page selected and only the warning title is shown.
                if (pid==0) {
                    out.println( "<html><body><font size=5>"+cache.getString(loc,"errorpage.warning_title")+"</font></body></html>");
                } else {
                    Page page = logic.getPage(pid, user.getSiteId(),language);
                    // The page is shown only when hasPermission passes for this permission flag;
                    // otherwise the errors.not_can_read text appears in a hint box.
                    if (!logic.hasPermission(page, user.getId(), 4194304L, user.getSiteId())) {
                        // The error page pulls in the skin stylesheet and two scripts ahead of the
                        // inline script that calls hint and center_div.
                        String head = "<html><head><title>Error</title>"+
                                "<meta http-equiv=\"Content-Type\" content=\""+contentType+"\">"+
                                "<LINK href=\"../skins/default/css/edit.css\" rel=stylesheet type=text/css>"+
                                "<script src=\"js/hint.js\"></script>"+
                                "<script src=\"js/main.js\"></script>"+
                                "</head>"+
                                " <body marginheight=0 marginwidth=0 leftmargin=0 rightmargin=0 topmargin=0 bottommargin=0 onResize=\"center_div(\"win_error\")\">";
                        out.println(head+"<script>hint('hint-error.jpg','"+cache.getString(loc,"errorbox.warning_title")+"','"+cache.getString(loc,"errors.not_can_read")+"');"+
                                "center_div(\"win_error\")</script></body></html>"); 
                    } else {
                        // The engine supplies a ready transformer for the page and language, and
                        // PageHtmlUtil turns it into the final HTML together with the request
                        // parameters.
                        TemplateTransformer trn = logic.getConvertedData(pid, language,user.getSiteId(),true);
                        PageHtmlUtil util  = new PageHtmlUtil();
                        out.println(util.renderPage(trn,page,language,user,user.getSiteId(),request.getParameterMap(),false));
                        // With "temp" present the page is read again and saved through updateData
                        // under the session id, after the HTML is already printed; any failure is
                        // only logged, so the client still gets the page.
                        if (request.getParameter("temp")!=null) {
                            try {
                                logic.updateData((net.fenlenex.cms.kernel.Data)logic.getPage(pid,user.getSiteId(),language),user.getSiteId(),user.getId(),session.getId());
                            } catch (Exception ignore) {
                                
                                Log2.logError(this.getClass(),ignore);
                            }
                            
                        }
                        
                    }
                }
            }
        }  catch (ProcessingException ex) {
            // A ProcessingException prints a fixed English text, while the other handlers use
            // localized messages.
            out.println("No language template realization");
            return;
        } catch (DatabaseException ex) {
            out.println(cache.getString(loc,"errors.databaseexception"));
            return;
        } catch (ResourceStoreException ex) {
            out.println(cache.getString(loc,"errors.logicexception"));
            return;
        }  catch (javax.xml.transform.TransformerException ex) {
            out.println(cache.getString(loc,"errors.transformerexception"));
            return;
        } catch (CacheException ex) {
            out.println(cache.getString(loc,"errors.entitynotfoundexception"));
            return;
        }
        
        
    }
}
