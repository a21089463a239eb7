/*
 * Prepares the user's profile page. It selects main-menu entry 6 with no submenu and lists the
 * skins found under the web application's real path. It tells the JSP whether the user may edit
 * the profile and change the password, and builds a URL for the user's photo resource when one can
 * be loaded.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.SkinCatalog;

public class ProfileAction extends Action {
    Engine logicService = Engine.getInstance();

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActive(6);
        menu.setActiveSubmenu(-1);
        request.setAttribute("skins",
            SkinCatalog.getSkins(servlet.getServletContext().getRealPath("")));
        // Both flags start true and keep that value when the permission check throws, because the
        // catch clauses only log.
        Boolean canEdit = new Boolean(true);
        Boolean canChangePassword = new Boolean(true);

        try {
            canEdit = new Boolean(logicService.hasAnyPermission(user, 64L));
            // The two checks run in order. If the first succeeds and the second throws, canEdit
            // holds the real result and canChangePassword stays true.
            canChangePassword = new Boolean(logicService.hasAnyPermission(user, 16384L));
        } catch (CacheException e) {
            Log2.logError(getClass(), e);
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }
        request.setAttribute("canEdit", canEdit);
        request.setAttribute("canChangePassword", canChangePassword);
        long resourceId = 0;
        try {
            resourceId = 
                logicService.getResource(user.getPhotoId(), user.getSiteId()).getId();
        } catch (Throwable th) {
            // no photo: the address stays empty
        } 
        String address = "";
        if (resourceId!=0) {
            // Example: resource 15 on site 3 gives CONTEXT + "/resource/id15_sid3".
            address = FrontOffice.CONTEXT + "/resource/id" + resourceId + "_sid" +
                        user.getSiteId();
        }
        request.setAttribute("photoAddress",address);        
        return new Forward("/jsp/profile.jsp");
    }
}
