/*
 * Ends the current session if one exists, queuing a logout event for its user, then runs engine
 * cleanup and forwards to the start page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Does the work to log out an user
 */

public class LogoutAction extends Action {

  private Engine logic = Engine.getInstance();

  /**
   * Performs logout tasks
   */
  public Forward 
    perform(HttpServlet servlet, HttpServletRequest request, 
            HttpServletResponse response)
            throws IOException, ServletException {

    HttpSession session;

    // Passing false means a request without a session does not create one just to invalidate it.
    session = request.getSession(false);

    if(session != null) {
        
      User user = (User)session.getAttribute("user");
      if(user != null)
        EventLog.queueLogoutEvent(user);
      session.invalidate();
    }
       
    // Cleanup runs even when there was no session; a DatabaseException is logged and the forward
    // still happens.
    try { logic.cleanup(); } catch (net.fenlenex.cms.base.exception.DatabaseException e) { net.fenlenex.cms.logic.util.Log2.logError(getClass(), e); }

    // Redirect to the start page
    return new Forward("/jsp/start.do");
  }
}
