package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.RequestViewHelper;

// ----------------------------------------------------------------------------
/**
 * Page redirection action. <br>
 * Converted internal links will be redirected to this action first. Action will
 * load head page by link ID and forward user to it.
 *
 */
public class RedirectAction extends Action {

    // ------------------------------ MEMBERS ---------------------------------

    /** content store */
    Engine logic = Engine.getInstance();

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action. Method expect that pid parameter passed in URL will
     * contain desired page ID. Page will be loaded from content store and user
     * will be forwarded to this page.
     * @param servlet corresponding servlet
     * @param request http request object
     * @param response http response object
     * @return jsp page to open
     * @throws IOException
     * @throws ServletException
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        // getSession() creates a session when none exists, so the mode default below can always be
        // stored.
        HttpSession session = request.getSession();
        String pid = RequestViewHelper.getParameterIgnoreCase(request, "pid");
        String sid = RequestViewHelper.getParameterIgnoreCase(request, "sid");
        String lang = RequestViewHelper.resolveLanguage(request);
        // The mode becomes part of the forward path "/jsp/" + mode. A first visit without a mode
        // gets "frontoffice", and it is kept in the session for later requests.
        String mode = (String) session.getAttribute("mode");
        if(mode == null){
            mode = "frontoffice";
            session.setAttribute("mode", "frontoffice");
        }
        // Both pid and sid are needed to look up the target. If either is missing, the user is
        // sent to the site's error page.
        if ((pid != null) && (sid != null)) {

            // Any failure in here goes to the site error page, including non-numeric ids and a
            // failed lookup.
            try {
                Data targetData =
                        logic.getData(Long.parseLong(pid), Long.parseLong(sid));
                // Templates are shown through /viewtemplate, with the pid passed on as tid.
                if(targetData.isTemplate()){
                    return new Forward("/viewtemplate?tid=" + pid
                            + "&sid=" + sid);
                }
                return new Forward("/jsp/" + mode + "?pid=" + pid
                        + "&sid=" + sid + "&language=" + lang);
            } catch (Exception e) {
                net.fenlenex.cms.logic.util.Log2.logError(this.getClass(), e);
                // The error page receives the requested URL as "link" and an empty "name".
                request.setAttribute("link", request.getRequestURL().toString());
                request.setAttribute("name","");
                long targetSiteId = 0;
                // The error page's site comes from sid when it is numeric. Otherwise it comes from
                // the site found for the request's host, and it stays 0 if both fail.
                try{
                    targetSiteId = Long.parseLong(sid);
                } catch(Exception ex1){
                    try {
                         //Attempt to get args from URL, if possible.
                        URL url = new URL(request.getRequestURL().toString());
                        targetSiteId = logic.findSiteByUrl(url.getHost()).getId();
                    } catch (Exception ex2) {
                        net.fenlenex.cms.logic.util.Log2.logError(this.getClass(), ex2);
                    }
                }
                return new Forward(RequestViewHelper.getErrorPageUrl(targetSiteId, lang));
            }
        } else {
            //Fallback: perform redirection by the site ID parameter.
            long targetSiteId = 0;
            // In this branch sid may be null. Long.parseLong(null) throws NumberFormatException,
            // so the host lookup is then used.
            try{
                targetSiteId = Long.parseLong(sid);
            } catch(Exception ex1){
                try {
                     //Attempt to get args from URL, if possible.
                    URL url = new URL(request.getRequestURL().toString());
                    targetSiteId = logic.findSiteByUrl(url.getHost()).getId();
                } catch (Exception ex2) {
                    net.fenlenex.cms.logic.util.Log2.logError(this.getClass(), ex1);
                }
            }
            // Unlike the error path above, this branch passes true to Forward.
            return new Forward(RequestViewHelper.getErrorPageUrl(targetSiteId, lang), true);
        }
    }
}
//----------------------------------------------------------------------------
// eof
