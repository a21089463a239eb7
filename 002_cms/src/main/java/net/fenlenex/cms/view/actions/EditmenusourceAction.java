/*
 * Starts editing a menu's source. It takes the MenuMain from the session under "module", or a new
 * one if none is there, and applies the whole request parameter map as its configuration. The menu
 * is then stored under both "module" and "editingmenu", and a clone made after configuration is
 * stored under "editingmenuforcancel". The action also sets up a "menuActions" tree bean and
 * points "iframereturn" at editmenudatalist.do, which lists a section's children. It then forwards
 * to menuedit_select.jsp's sibling page menuedit_source.jsp.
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
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.menu.MenuMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditmenusourceAction extends Action {

    private Engine contentLogic = Engine.getInstance();

    BundleCache bundleCache = new BundleCache();

    public Forward perform(
            HttpServlet servlet,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {

        HttpSession s = request.getSession();
        User u = (User) s.getAttribute("user");
        Locale l = u.getLocale();

        MenuMain m = (MenuMain) s.getAttribute("module");

        if (m == null) {
            // A fresh menu is created when none is in the session, so this action can start an
            // edit from scratch.
            m = new MenuMain();
        }

        // The configuration is replaced by the request parameters on every call.
        m.setConfiguration(request.getParameterMap());
        s.setAttribute("module", m);
        // menu and m are the same object, so the setSource call hands the menu its own source
        // back.
        MenuMain menu = m;
        menu.setSource(m.getSource());
        // "module" and "editingmenu" hold the same instance, so later changes through "module" by
        // the select and delete actions also appear under "editingmenu".
        s.setAttribute("editingmenu", menu);
        // The clone is taken after configuration is applied, so the snapshot already includes this
        // request's settings.
        s.setAttribute("editingmenuforcancel", (MenuMain) menu.clone());

        s.setAttribute("tree", new TreeBean("menuActions", 1, TreeBean.RSMASK_EMPTY));
        s.setAttribute("iframereturn", "/jsp/editmenudatalist.do");
        return new Forward("/jsp/menuedit_source.jsp");
    }

}
