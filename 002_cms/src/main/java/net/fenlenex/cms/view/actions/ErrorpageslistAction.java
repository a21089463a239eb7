/*
 * Builds the list of pages the session user may access on their site, filtered and sorted by the
 * filter and sort beans held in the session, wraps each page in a PListBean and forwards to the
 * error page list JSP. On a DatabaseException it stores an error box hint in the session and
 * forwards to the session's "iframereturn" target. On a CacheException it only logs, and the JSP
 * still runs with whatever list was built, which may be null.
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PListBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ErrorpageslistAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Engine logic = Engine.getInstance();
        BundleCache bundleCache = new BundleCache();
        HttpSession session = request.getSession();
        // The session must already hold "user", "pagesfilter" and "pagesorter". If any of them is
        // missing, the calls below throw a NullPointerException.
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        PageFilterBean pageFilter = (PageFilterBean) session.getAttribute("pagesfilter");
        SortBean pageSort = (SortBean) session.getAttribute("pagesorter");
        Page[] pages = null;
        PListBean[] pListBeans = null;
        try {
            if (pageFilter.isActive()) {
                // Only an active filter narrows the search by its title, section, author, status
                // and publicity. A sort direction of exactly 1 is passed as true, and any other
                // value as false.
                pages = logic.findAccessiblePages(user.getId(), user.getSiteId(), pageSort.getSortedColumn(), pageSort.getSortDirection() == 1, pageFilter.getTitle(), pageFilter.getSection(), pageFilter.getAuthor(), pageFilter.getStatus(), pageFilter.getPublicity());
            } else {
                // When the filter is inactive, empty strings and -1 codes are passed in place of
                // the filter values.
                pages = logic.findAccessiblePages(user.getId(), user.getSiteId(), pageSort.getSortedColumn(), pageSort.getSortDirection() == 1, "", "", "", -1, -1);
            }
            // One bean is built per page, in the order returned. An empty result gives an empty
            // array, not null.
            pListBeans = new PListBean[pages.length];
            for (int i = 0; i < pListBeans.length; i++) {
                pListBeans[i] = new PListBean(pages[i], user);
            }
        } catch (DatabaseException dbException) {
            Log2.logError(this.getClass(), dbException);
            String title = bundleCache.getString(locale, "errorbox.error_title");
            String message = bundleCache.getString(locale, "errors.databaseexception");
            session.setAttribute("hint", new ErrorBoxBean(title, message));
            return new Forward(session.getAttribute("iframereturn").toString());
        } catch (CacheException cacheException) {
            Log2.logError(this.getClass(), cacheException);
        }
        request.setAttribute("pageslist", pListBeans);
        return new Forward("/jsp/errorpagelist.jsp");
    }
}
