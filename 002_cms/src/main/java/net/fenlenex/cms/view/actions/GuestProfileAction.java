/*
 * Declares a controller Action type with a no-argument constructor that only runs the base Action
 * constructor.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class GuestProfileAction extends Action {


  /**
	* Class constructor.
	*/
  public GuestProfileAction() {
    super();
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    throw new UnsupportedOperationException("Method perform() not yet implemented.");
  }
}
