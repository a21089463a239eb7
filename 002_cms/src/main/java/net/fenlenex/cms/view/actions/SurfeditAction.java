/*
 * Routes a request to open a page in the surf-edit view. With a pid, it loads that page for the
 * user's site and site language and tests a page-level permission before forwarding to the editor.
 * Without a pid, it finds the site's section home page and sends the request back through this
 * same action with that page's id. A missing page, a refused permission or a store failure leaves
 * an ErrorBoxBean hint in the session and forwards to the session's returnaction path, while
 * database errors become an ErrorForward. perform needs a user in the session, and the hint paths
 * also need returnaction.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class SurfeditAction extends Action {
    /**
     * Engine singleton shared by perform and checkPermission.
     */
    Engine contentLogic = Engine.getInstance();
    /**
     * One BundleCache per action instance, used for every localized warning and error text in
     * perform.
     */
    BundleCache bundleCache = new BundleCache();

    public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {

        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        // The user's locale picks the language of every error text below, so a session without a
        // user fails here with a NullPointerException.
        Locale locale = user.getLocale();

        // Set before any branch, so it is already in place on every outcome, including the error
        // returns.
        session.setAttribute("cancelaction", "/jsp/surfedit.do");

        String pageId = req.getParameter("pid");
        if (pageId != null) {
            try {
                // The site supplies the language under which the page is fetched.
                Site site = contentLogic.getSite(user.getSiteId());
                // A non-numeric pid throws NumberFormatException, which is handled like a missing
                // page.
                Page page = contentLogic.getPage(Long.parseLong(pageId), user.getSiteId(), site.getLanguage());
                // This page-level check uses a different value from checkPermission; a refused
                // user gets a warning hint and returns to returnaction instead of the editor.
                if (! contentLogic.hasPermission(page, user.getId(), 1048576L, user.getSiteId()) ){
                    String title = bundleCache.getString(locale, "errorbox.warning_title");
                    String text = bundleCache.getString(locale, "errors.not_can_edit");
                    session.setAttribute("hint", new ErrorBoxBean(title, text));
                    // returnaction must be in the session here, because toString on a missing
                    // attribute throws.
                    return new Forward(session.getAttribute("returnaction").toString());
                }
                // Reached only when the page loaded and the permission check passed.
                return new Forward("/surfedit");
            } catch(CacheException | NumberFormatException e) {
                String title = bundleCache.getString(locale, "errorbox.warning_title");
                String text = bundleCache.getString(locale, "errors.entitynotfoundexception");
                session.setAttribute("hint", new ErrorBoxBean(title, text));
                return new Forward(session.getAttribute("returnaction").toString());
            } catch (ResourceStoreException e) {
                String title = bundleCache.getString(locale, "errorbox.warning_title");
                String text = bundleCache.getString(locale, "errors.logicexception");
                session.setAttribute("hint", new ErrorBoxBean(title, text));
                return new Forward(session.getAttribute("returnaction").toString());
            } catch(DatabaseException e) {
                Log2.logError(getClass(), e);
                String errmessage = bundleCache.getString(locale, "errors.databaseexception");
                return new ErrorForward(req, errmessage, session.getAttribute("returnaction").toString());
            } 
        } else { //If pageId is NULL
            try {
                Site site = contentLogic.getSite(user.getSiteId());     
                // Without a pid, the section home page is located by passing the site together
                // with its own id.
                Entity page = contentLogic.getSectionHomePage(site, site.getId());
                if (page != null) {
                    String pid = "" + page.getId();
                    // Goes back through this same action with the found id, so the pid branch
                    // above then runs the permission check for the home page.
                    return new Forward("/jsp/surfedit.do?pid=" + pid);
                } else {
                    // A site without a home page gets a warning hint rather than an error page.
                    String title = bundleCache.getString(locale, "errorbox.warning_title");
                    String text = bundleCache.getString(locale, "errors.noindexpage");
                    session.setAttribute("hint", new ErrorBoxBean(title, text));
                    return new Forward(session.getAttribute("returnaction").toString());
                }
            } catch (DatabaseException e) {
                // Unlike the pid branch, this database failure is not logged, and the ErrorForward
                // gets no return path.
                String errmessage = bundleCache.getString(locale, "errors.databaseexception");
                return new ErrorForward(req, errmessage);
            } 
        }
    }

    /**
     * Returns true when the engine's hasAnyPermission accepts the value 64 for this user, and
     * false when that call throws.
     */
    public boolean checkPermission(User user) {
        user.getPermission();
        
        try {
            return contentLogic.hasAnyPermission(user, 64L);
        } catch (Exception e) {
            return false;
        }
    }
}
