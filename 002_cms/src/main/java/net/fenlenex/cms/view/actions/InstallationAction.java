/*
 * Shows the installation page, with the configuration built from the current request and the
 * application settings, and the session's "language" attribute passed on as the page language.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.config.ConfigStore;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class InstallationAction extends Action
{
    
  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {    
    request.setAttribute("configuration", ConfigStore.buildConfiguration(request, new AppSettings()));
    request.setAttribute("page_language", request.getSession().getAttribute("language") );
    
    return new Forward("/jsp/installation.jsp");
  }
  

}
