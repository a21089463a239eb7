/*
 * Forwards every request to "/viewbackuptemplate" without reading or changing anything. The
 * request and its parameters pass on as they are, so that target has to read whatever it needs
 * from them.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class ViewbackuptemplateAction extends Action
{
  public Forward perform(HttpServlet pServlet, 
                         HttpServletRequest pRequest, 
                         HttpServletResponse pResponse)
                  throws IOException,
                         ServletException
  {
    try
    {
      return new Forward("/viewbackuptemplate");
    }
    catch(Exception ex)
    {
      return new ErrorForward(pRequest, ex.getMessage());
    }
  }
}
