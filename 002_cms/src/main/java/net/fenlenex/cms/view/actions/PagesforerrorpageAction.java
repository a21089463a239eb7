/*
 * Opens the page picker used to choose an error page. Like the page list view, it sets the return
 * and cancel targets, puts the status labels on the request, and creates a default filter and
 * sorter only when they are missing. It differs in highlighting submenu 7, marking the "errorpage"
 * submenu and forwarding to errorpageselect.jsp.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.PageFilterBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.PageStatus;

public class PagesforerrorpageAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User currentUser = (User)session.getAttribute("user");
        session.setAttribute("returnaction", "/jsp/pagesforerrorpage.do");
        session.setAttribute("cancelaction", "/jsp/pagesforerrorpage.do");
        request.setAttribute("pagestatuses", new PageStatus(
        currentUser.getLocale()).getStatuses());
        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActiveSubmenu(7);
        session.setAttribute("submenu", "errorpage");
        // These are the same session keys PagesAction uses, so a filter or sort set in either view
        // also applies in the other.
        if (session.getAttribute("pagesfilter")==null) {
            session.setAttribute("pagesfilter",new PageFilterBean());
        }
        if (session.getAttribute("pagesorter")==null) {
            session.setAttribute("pagesorter",new SortBean());
        }
        return new Forward("/jsp/errorpageselect.jsp");
    }

}
