/*
 * Builds the list shown in the page-language iframe. It reads the page id that PagelanguageAction
 * stored in the session, loads that page in the site's language and asks the engine for its
 * realizations on the user's site. Each realization is wrapped in a PListBean for the current
 * user. The array and the user's locale go to planguagelist.jsp.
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PListBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class PlanguagelistAction extends Action {
    Engine logicService = Engine.getInstance();

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        BundleCache bundleCache = new BundleCache();
        HttpSession session = request.getSession();
        User currentUser = (User)session.getAttribute("user");
        Locale locale = currentUser.getLocale();

        PageFilterBean pfilter = (PageFilterBean)session.getAttribute("pagesfilter");
        SortBean sorter = (SortBean)session.getAttribute("pagesorter");
        Page p = null;
        PListBean[] list = null;

        try {
            // Precondition: the session "pid" must hold a numeric string, for example "42" becomes
            // 42. A missing or non-numeric value throws NumberFormatException, which is not
            // caught.
            long pid = Long.parseLong((String)session.getAttribute("pid"));
            Site site = logicService.getSite(currentUser.getSiteId());
            Page page = logicService.getPage(pid, site.getId(), site.getLanguage());
            Page [] pl = logicService.getPageRealizations(page,currentUser.getSiteId());
            // The bean array has the same length and order as the realizations the engine
            // returned.
            list = new PListBean[pl.length];
            for (int i=0; i<list.length; i++) {
                list[i] = new PListBean(pl[i],currentUser);
            }
        } catch (DatabaseException e) {
            // On a database error an error box is stored, and an empty list is shown.
            String errorTitle = bundleCache.getString(locale, "errorbox.error_title");                        
            String errorMessage = bundleCache.getString(locale, "errors.databaseexception");
            ErrorBoxBean hint =
                new ErrorBoxBean(errorTitle, errorMessage);
            session.setAttribute("hint", hint);
            list = new PListBean[0];
        } catch (CacheException e) {
            // A cache failure is reported to the user as a not-found entity rather than as a
            // database error.
            String errorTitle = bundleCache.getString(locale, "errorbox.error_title");
            session.setAttribute("hint", new ErrorBoxBean(errorTitle, bundleCache.getString(locale, "errors.entitynotfoundexception")));
            list = new PListBean[0];
        }
        // After an error an empty list is shown together with the stored error box.
        request.setAttribute("pageslist", list);
        request.setAttribute("userlocale",locale);
        return new Forward("/jsp/planguagelist.jsp");
    }
}
