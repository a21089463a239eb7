/*
 * Renders a preview of the send-to-friend module held in the session by configuring it from the
 * submitted parameters, executing it with an empty parameter map and empty language, and passing
 * the HTML to the preview page with its first submit control changed into a plain button.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.sendtofriend.SendToFriend;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ModulesendtofriendAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        HttpSession session = request.getSession();
        Engine core = Engine.getInstance();
        User user = (User)session.getAttribute("user");

        String html = "";
        long sid = user.getSiteId();
        SendToFriend newSendToFriendModuleObj = new SendToFriend();

        Map parameters = request.getParameterMap();

        String[][] tmpMain = new String[0][0];
        // Without parameters the module is not touched and the preview page gets empty html.
        if(!parameters.isEmpty())
        {
            newSendToFriendModuleObj = (SendToFriend)session.getAttribute("module");
            newSendToFriendModuleObj.setConfiguration(parameters);
            
            html = newSendToFriendModuleObj.execute(new HashMap(), user.getSiteId(), "");
            session.setAttribute("module", newSendToFriendModuleObj);
        }
        // turn the submit input of the preview into a plain button
        int submitIndex = html.indexOf("type=\"submit\"");
        if (submitIndex != -1)
            html = html.substring(0, (submitIndex+6)) + "button\"" + html.substring((submitIndex+13), html.length());

        request.setAttribute("html", html);
        return new Forward("/jsp/previewsendtofriend.jsp");
    }
}
