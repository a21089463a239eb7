/*
 * Opens the sites management page by highlighting submenu 5 and recording the sites page as the
 * return target in the session. checkPermission decides access through the Engine.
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
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SitesAction extends Action{
    
    private Engine siteManager = Engine.getInstance();
    
    public Forward perform (HttpServlet servlet, HttpServletRequest request, 
        HttpServletResponse response)
        throws IOException, ServletException 
    {
        HttpSession     session = request.getSession();
        
        MainMenuBean        menuBean = (MainMenuBean)session.getAttribute("menu");
        // The session must hold a "menu" bean; without it this line throws a NullPointerException.
        menuBean.setActiveSubmenu(5);
        
        session.setAttribute("submenu", "sites");
        // Later actions forward to "returnaction" when they finish; SitetransferAction does this,
        // for example.
        session.setAttribute("returnaction", "/jsp/sites.do");
                

        return new Forward("/jsp/sites.jsp");
    }
    
    public boolean checkPermission (User user) {

        user.getPermission();

        try
        {
            // Access depends only on the Engine's hasAnyPermission result for this user and the
            // fixed value 8388608L.
            return siteManager.hasAnyPermission(user, 8388608L);
        }
        catch (Exception e)
        {
            // Any exception from the permission check denies access.
            return false;
        }
    }
}
