/*
 * Routes requests to the surf view. With a pid, it confirms that the page exists in the user's
 * site and forwards to /surfview. Without one, it finds the site's section home page and forwards
 * to /surfview with that id. A missing page or a missing home page leaves an ErrorBoxBean hint in
 * the session and goes to the returnaction path, while database errors become an ErrorForward. No
 * permission check is made here, and each error path builds its own BundleCache.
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
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class SurfviewAction extends Action {

    @Override
    public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        // Engine is fetched on each request rather than held in a field.
        Engine contentLogic = Engine.getInstance();
        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        // The locale is built from the user's language alone, with an empty country.
        Locale locale = new Locale(user.getLanguage(), "");

        String pageId = req.getParameter("pid");
        if (pageId != null) {
            try {
                // The site is read through getEntity, with the site id passed as both arguments,
                // and is then cast to Site.
                Site site = (Site) contentLogic.getEntity(user.getSiteId(), user.getSiteId());
                // The result is discarded. The call only serves to raise CacheException
                // for an unknown pid. A non-numeric pid is handled like an unknown one.
                contentLogic.getPage(Long.parseLong(pageId), user.getSiteId(), site.getLanguage());
                return new Forward("/surfview");
            } catch(CacheException | NumberFormatException e) {
            	BundleCache bCache = new BundleCache();
            	// The hint pairs a warning title with the not-found text; returnaction must be set
            	// in the session, or the next line throws.
            	session.setAttribute("hint", new ErrorBoxBean(bCache.getString(new Locale(user.getLanguage(), ""), "errorbox.warning_title"),
                		bCache.getString(new Locale(user.getLanguage(), ""), "errors.entitynotfoundexception")));
                return new Forward(session.getAttribute("returnaction").toString()); 
            } catch(DatabaseException e) {
            	BundleCache bCache = new BundleCache();
            	// Not logged, and only the message is passed, with no return path.
            	return new ErrorForward(req, bCache.getString(locale, "errors.databaseexception"));
            } 
        } else { //If pageId is NULL
            try {
            	Site site = contentLogic.getSite(user.getSiteId());
                // The site itself and its id locate the section home page.
                Entity page = contentLogic.getSectionHomePage(site, site.getId());
                if (page != null) {
                    String pid = "" + page.getId();
                    // Goes straight to /surfview rather than back through an action, so the pid
                    // branch's existence check is not run for the home page.
                    return new Forward("/surfview?pid=" + pid);
                } else {
                	// With no home page, the user gets a warning hint and returns to returnaction.
                	BundleCache bCache = new BundleCache();
                	session.setAttribute("hint", new ErrorBoxBean(bCache.getString(locale, "errorbox.warning_title"),
                    		bCache.getString(locale, "errors.noindexpage")));
                    return new Forward(session.getAttribute("returnaction").toString());
                }
            } catch (DatabaseException e) {
            	BundleCache bCache = new BundleCache();
            	return new ErrorForward(req, bCache.getString(locale, "errors.databaseexception"));
            } 
        }
    }

}
