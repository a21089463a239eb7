/*
 * Moves the resource list one page back by lowering the session's "resourcesRangeStart" by 50,
 * clamped at 0, then forwards to the list. "home=true" or a missing start resets it to 0.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Calls list of resources page and decreases list range start
 */
public class MenueditresourcesbackAction extends Action {
  public MenueditresourcesbackAction() {
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    int rsBackwards;
    final int RANGE_STEP = 50;
    HttpSession session = request.getSession();

    String home = request.getParameter("home");

    if(home != null && home.equals("true")) {
      rsBackwards = 0;
    }
    else {

    	if(session.getAttribute("resourcesRangeStart") == null) {
    	  rsBackwards = 0;
    	}
    	else {

    	  // Example: a start of 30 gives -20, which the check below clamps to 0; a start of 100
    	  // gives 50.
    	  rsBackwards = ((Integer)session.getAttribute("resourcesRangeStart")).
    	    intValue() - RANGE_STEP;

    	  if(rsBackwards < 0)
    	    rsBackwards = 0;
    	}
    }

    // The value is written back every time, so the session always holds a start after this action
    // runs.
    session.setAttribute("resourcesRangeStart", new Integer(rsBackwards));

    return new Forward("/jsp/resourceslist.do");
  }
}
