/*
 * Forwards every request to templateparam.jsp without reading the request or setting any session
 * or request attribute.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class HtmlelementsparamAction extends Action{

  public HtmlelementsparamAction(){
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    return new Forward("/jsp/templateparam.jsp");
  }
}
