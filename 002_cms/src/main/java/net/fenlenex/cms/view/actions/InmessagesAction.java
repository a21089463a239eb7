/*
 * Prepares the inbox view of the messaging pages by recording in the session where return, cancel
 * and iframe navigation lead, marking the direction as incoming, and forwarding to the shared
 * messages page. Access is decided by checkPermission through a single engine permission check.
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

public class InmessagesAction extends Action{
    private Engine service = Engine.getInstance();
    
  public Forward perform (HttpServlet servlet, HttpServletRequest  request, HttpServletResponse response) throws IOException, ServletException {
      HttpSession session = request.getSession();
      
      session.setAttribute("returnaction", "/jsp/inmessages.do");
      session.setAttribute("cancelaction", "/jsp/inmessages.do");
      session.setAttribute("iframereturn", "/jsp/messagelist.do");
      session.setAttribute("messagedirection", "in");
      session.setAttribute("submenu", "inbox");
      
      MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
      menu.setActiveSubmenu(1);
      
      return new Forward("/jsp/messages.jsp");
   }
   
    
    /**
     * True only when the engine reports that the user holds permission bit 16777216 (1 << 24); any
     * exception from the check yields false.
     */
    public boolean checkPermission(User user) {
        user.getPermission();
        try {
          if(service.hasAnyPermission(user, 16777216L)) return true;
          else return false;
        }
        catch(Exception e) { }
        
        return false;
    }
    
}
