/*
 * Opens the pages area by marking main-menu entry 2 active and forwarding to /jsp/pages.do.
 * checkPermission decides access through the Engine.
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
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SiteAction extends Action {

    Engine                  siteManager = Engine.getInstance();
    BundleCache             bundleCache = new BundleCache();

    public Forward perform (HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {

        HttpSession     session = request.getSession();

        MainMenuBean    menu = (MainMenuBean)session.getAttribute("menu");
        User            user = (User)session.getAttribute("user");
        
        user.getLocale();
        
        // The session must already hold "menu" and "user"; if either is missing, this action fails
        // with a NullPointerException.
        menu.setActive(2);
        
        return new Forward("/jsp/pages.do");
    }

    public boolean checkPermission (User user) {

        user.getPermission();

        try
        {
            // Access depends only on what the Engine's hasAnyPermission returns for this user and
            // the fixed value 263036L.
            return siteManager.hasAnyPermission(user, 263036L);
        }
        catch (Exception e)
        {
            // Any exception from the permission check denies access instead of propagating.
            return false;
        }
    }

}
