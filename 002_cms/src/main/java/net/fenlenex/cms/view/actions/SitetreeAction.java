/*
 * Opens the site tree view. It clears permission-editing state left in the session and installs a
 * fresh TreeBean. It then sets the return, cancel, iframe, submenu and data-type attributes that
 * later tree and data-list requests read. checkPermission decides access through the Engine.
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
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SitetreeAction extends Action {

    private Engine siteManager = Engine.getInstance();
    
    public Forward perform (HttpServlet servlet, HttpServletRequest request, 
        HttpServletResponse response)
        throws IOException, ServletException 
    {

        HttpSession session = request.getSession();

        // Removing these keys stops permission or page selections from an earlier screen from
        // carrying into the tree view.
        session.removeAttribute("userPermission");
        session.removeAttribute("groupPermission");
        session.removeAttribute("pid"); 

        // A new TreeBean replaces any earlier tree on every visit, so the tree starts in the state
        // set by these constructor arguments.
        session.setAttribute("tree", new TreeBean("siteActions", 1, TreeBean.RSMASK_EMPTY));
        session.setAttribute("returnaction", "/jsp/sitetree.do");
        session.setAttribute("iframereturn", "/jsp/datalist.do");
        session.setAttribute("cancelaction", "/jsp/sitetree.do");
        session.setAttribute("submenu", "sitetree");
        // The data type 4 stored here is read by later requests in the session, for example the
        // data list reached through "iframereturn".
        session.setAttribute("datatype", new Integer(4));
        
        MainMenuBean menuBean = (MainMenuBean)session.getAttribute("menu");
        // The session must hold a "menu" bean; without it this line throws a NullPointerException.
        menuBean.setActiveSubmenu(1);
        
        
        return new Forward("/jsp/sitetree.jsp");
    }
    
    public boolean checkPermission (User user) {

        user.getPermission();

        try
        {
            // Access depends only on the Engine's hasAnyPermission result for this user and the
            // fixed value 32L; any exception denies access.
            return siteManager.hasAnyPermission(user, 32L);
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
