/*
 * Starts editing a news line's source. It takes the NewsLineMain from the session under "module",
 * creating one if none exists, and applies the request parameter map as its configuration. The
 * same instance is then stored as "module" and "editingmenu", and a clone taken afterwards goes to
 * "editingmenuforcancel". A "newslineActions" tree bean is set up, and "iframereturn" names
 * editnewsdatalist.do, the action that lists a section's children for the news editor. It then
 * forwards to newsedit_source.jsp.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.modules.news.NewsLineMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditnewssourceAction extends Action {

    public Forward perform(
            final HttpServlet servlet,
            final HttpServletRequest request,
            final HttpServletResponse response) throws IOException,
            ServletException {

        final HttpSession s = request.getSession();
        final User u = (User) s.getAttribute("user");
        final Locale l = u.getLocale();

        NewsLineMain m = (NewsLineMain) s.getAttribute("module");

        if (m == null) {
            // Without a news line in the session, editing starts from a new NewsLineMain.
            m = new NewsLineMain();
        }

        // The configuration is replaced by all request parameters on each call.
        m.setConfiguration(request.getParameterMap());

        final BundleCache bundleCache = new BundleCache();

        s.setAttribute("module", m);
        // menu is the same object as m, so setSource receives the news line's own source.
        final NewsLineMain menu = m;
        menu.setSource(m.getSource());
        s.setAttribute("editingmenu", menu);
        // The clone is made after configuration, so it carries this request's settings, while
        // "module" and "editingmenu" share one instance.
        s.setAttribute("editingmenuforcancel", menu.clone());

        s.setAttribute("tree", new TreeBean("newslineActions", 1, TreeBean.RSMASK_EMPTY));
        s.setAttribute("iframereturn", "/jsp/editnewsdatalist.do");
        return new Forward("/jsp/newsedit_source.jsp");
    }

}
