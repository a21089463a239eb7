/*
 * Moves the resource list one page forward by raising the session's "resourcesRangeStart" by 50,
 * then forwards to the list. "home=true" or a missing start sets it to 0, and no upper bound is
 * applied here.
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
 * Calls list of resources page and increases list range start
 */
public class MenueditresourcesforwardAction extends Action {
  public MenueditresourcesforwardAction() {
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    int rsForward;
    final int RANGE_STEP = 50;
    HttpSession session = request.getSession();

    String home = request.getParameter("home");

    if(home != null && home.equals("true")) {
      rsForward = 0;
    }
    else {

    	if(session.getAttribute("resourcesRangeStart") == null) {
    	  rsForward = 0;
    	}
    	else {

    	  // Example: a start of 50 becomes 100; the check below only matters if the stored value
    	  // was below -50 or the addition overflowed.
    	  rsForward = ((Integer)session.getAttribute("resourcesRangeStart")).
    	    intValue() + RANGE_STEP;

    	  if(rsForward < 0)
    	    rsForward = 0;
    	}
    }

    // The new start is written back every time, whatever its size.
    session.setAttribute("resourcesRangeStart", new Integer(rsForward));

    
    return new Forward("/jsp/resourceslist.do");
  }
}
