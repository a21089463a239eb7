/*
 * Opens the page list view. It drops any page chosen in the language view, puts the status labels
 * on the request, and points the session's return, cancel and iframe targets at the page list. A
 * cancel parameter also discards the page being edited. A default page filter and sorter are
 * created only when the session lacks them, and PlistAction reads them from there. checkPermission
 * allows the view when hasAnyPermission succeeds for its mask and denies it on any exception.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.PageStatus;

public class PagesAction extends Action {
    Engine logicService = Engine.getInstance();

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User currentUser = (User)session.getAttribute("user");
        // Removing "planguage" and "pid" means a later PagelanguageAction without a pid parameter
        // finds no earlier page.
        session.removeAttribute("planguage");
        session.removeAttribute("pid");
        request.setAttribute("pagestatuses", new PageStatus(
                currentUser.getLocale()).getStatuses());
        
        //возвращаемся на /jsp/pages.do
        session.setAttribute("returnaction", "/jsp/pages.do");
        //cancel is ok -> /jsp/pages.do
        session.setAttribute("cancelaction", "/jsp/pages.do");
        //иначе - iframe грузит /jsp/plist.do
        session.setAttribute("iframereturn", "/jsp/plist.do");
        session.setAttribute("submenu", "pages");
        // A cancel parameter discards the page being edited in the session, so returning from an
        // edit starts clean.
        if (request.getParameter("cancel") != null) {
            session.removeAttribute("epage");
        }
        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActiveSubmenu(4);
        // The filter and sorter are made once per session, so the user's filter and sort choices
        // survive later visits to this view.
        if (session.getAttribute("pagesfilter")==null) {
            session.setAttribute("pagesfilter",new PageFilterBean());
        }
        if (session.getAttribute("pagesorter")==null) {
            session.setAttribute("pagesorter",new SortBean());
        }
        return new Forward("/jsp/pages.jsp");
    }
    
    public boolean checkPermission(User user) {        
        user.getPermission();
        try {
            // Any failure in the check, including a runtime exception, is turned into a denial
            // instead of an error page.
            return logicService.hasAnyPermission(user, 263036L);
        } catch (Exception ex) {
            return false;
        }
    }
}
