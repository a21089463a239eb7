/*
 * Opens the outgoing-messages view. It records in the session the actions for return and cancel,
 * the iframe's list action, the direction "out" and the "outbox" submenu, then highlights submenu
 * 2 and forwards to messages.jsp. checkPermission grants access only when hasAnyPermission
 * succeeds for the given mask, and any exception from that check denies access.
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

public class OutmessagesAction extends Action {
    private Engine logicService = Engine.getInstance();

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        session.setAttribute("returnaction", "/jsp/outmessages.do");
        session.setAttribute("cancelaction", "/jsp/outmessages.do");
        session.setAttribute("iframereturn", "/jsp/messagelist.do");
        session.setAttribute("messagedirection", "out");
        session.setAttribute("submenu", "outbox");
        // Precondition: a MainMenuBean must already be stored as "menu", or setActiveSubmenu
        // throws on null.
        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActiveSubmenu(2);
        return new Forward("/jsp/messages.jsp");
    }

    public boolean checkPermission(User user) {
        user.getPermission();
        try {
            return logicService.hasAnyPermission(user, 16777216L);
        } catch (Exception ex) {
            return false;
        }
    }
}
