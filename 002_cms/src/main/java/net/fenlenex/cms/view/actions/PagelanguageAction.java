/*
 * Shows the language versions of one page. A "pid" parameter picks a new page: it is saved in the
 * session, loaded in the site's language and stored as "planguage". A page that cannot be found
 * sends the user back to the session's returnaction with a warning box. Without "pid", the pid
 * already in the session stays in force. The page statuses then go on the request, the session's
 * cancel and iframe targets point to the language views, and submenu 4 is highlighted.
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
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.PageStatus;

public class PagelanguageAction extends Action {
    Engine logicService = Engine.getInstance();

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        String setpid = request.getParameter("pid");
        if (setpid != null) {
            // The pid is stored before loading, so PlanguagelistAction reads this same id from the
            // session even if the lookup below fails.
            session.setAttribute("pid", setpid);
            // A database or cache error is passed on as a ServletException.
            try {
                // The site's record gives the language in which the page is looked up.
                Site asite = (Site)logicService.getData(user.getSiteId(), user.getSiteId());
                // A non-numeric pid throws NumberFormatException, which neither catch clause
                // handles.
                Page page = logicService.getPage(Long.parseLong(setpid),
                        user.getSiteId(), asite.getLanguage());
                if (page == null) {
                // если не найдено - сообщить ошибку "entitynotfoundexception"
                    BundleCache bundleCache = new BundleCache();
                    Locale locale = user.getLocale();
                    session.setAttribute("hint", new ErrorBoxBean(
                            bundleCache.getString(locale, "errorbox.warning_title"),
                            bundleCache.getString(locale, "errors.entitynotfoundexception")
                        ));
                    // Precondition: "returnaction" must be in the session, as PagesAction sets it.
                    // Otherwise toString throws on null.
                    return new Forward(session.getAttribute("returnaction").toString());
                }
                session.setAttribute("planguage", page);
            } catch (DatabaseException e) {
                throw new ServletException("Could not load page " + setpid, e);
            } catch (CacheException e) {
                throw new ServletException("Could not load page " + setpid, e);
            }
        } else {
            setpid = (String) session.getAttribute("pid");
        }
        request.setAttribute("pagestatuses", new PageStatus(
                new Locale(user.getLanguage(),"")).getStatuses());
        session.setAttribute("cancelaction", "/jsp/pagelanguage.do");
        session.setAttribute("iframereturn", "/jsp/planguagelist.do");
        session.setAttribute("submenu", "pages");
        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActiveSubmenu(4);
        return new Forward("/jsp/pagelanguage.jsp");
    }
}
