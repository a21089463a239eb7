/*
 * Fills the page list iframe with the pages the current user may access on their site. The
 * session's "pagesfilter" and "pagesorter", created by PagesAction or PagesforerrorpageAction,
 * shape the query. The sorted column and direction always apply, while the title, section, author,
 * status and publicity criteria are sent only when the filter is active. Each page found is
 * wrapped in a PListBean for the user and passed to plist.jsp as "pageslist".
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

public class PlistAction extends Action {
    /**
     * Created once with the action instance and used by every request it serves.
     */
    Engine logicService = Engine.getInstance();
    BundleCache bundleCache = new BundleCache();
    
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
                
        HttpSession session = request.getSession();
        User currentUser = (User)session.getAttribute("user");
        Locale locale = currentUser.getLocale();
        // Precondition: both the filter and the sorter must be in the session, or the isActive and
        // getSortedColumn calls throw on null.
        PageFilterBean pfilter = (PageFilterBean)
            session.getAttribute("pagesfilter");
        SortBean sorter = (SortBean)session.getAttribute("pagesorter");

        Page[] p = null;
        PListBean[] list = null;
        try {
            // filter criteria apply only while the filter is active
            if (pfilter.isActive()) {
                p = logicService.findAccessiblePages(currentUser.getId(), currentUser.getSiteId(),
                    sorter.getSortedColumn(), sorter.getSortDirection()==1,
                    pfilter.getTitle(), pfilter.getSection(),
                    pfilter.getAuthor(), pfilter.getStatus(), pfilter.getPublicity()
                );
            }
            else {
                p = logicService.findAccessiblePages(currentUser.getId(), currentUser.getSiteId(),
                    sorter.getSortedColumn(), sorter.getSortDirection()==1, "", "", "", -1, -1
                );
            }
            list = new PListBean[p.length];
            for (int i=0; i<list.length; i++) {
                list[i] = new PListBean(p[i],currentUser);
            }
        } catch (DatabaseException e) {
            // Logs the error; an error box is stored, and an empty list is shown.
            Log2.logError(getClass(), e);
            String errorTitle = bundleCache.getString(locale, "errorbox.error_title");                        
            String errorMessage = bundleCache.getString(locale, "errors.databaseexception");
            ErrorBoxBean hint =
                new ErrorBoxBean(errorTitle, errorMessage);
            session.setAttribute("hint", hint);
            list = new PListBean[0];
        } catch (CacheException e) {
            // A cache error is only logged: list stays null and no hint is stored, so the JSP
            // receives null rather than an empty array.
            Log2.logError(getClass(), e);
        }
        request.setAttribute("pageslist", list);
        return new Forward("/jsp/plist.jsp");
    }
}
