/*
 * Prepares the message-creation form by putting all groups of the current user's site into the
 * request as "grouplist" and selecting the "createMessage" submenu.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class CreatemessageAction extends net.fenlenex.cms.view.controller.Action
{
   Engine contentLogic = Engine.getInstance();


   /**
    * process
    *
    * @param req HttpServletRequest
    * @param res HttpServletResponse
    * @return Forward object denoted by key for this action
    * @throws ServletException
    */
   public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
   throws IOException, ServletException
   {
      HttpSession session = req.getSession();
   	  User currentUser = (User)session.getAttribute("user");
      Group [] groups = new Group[0];
      Locale locale = currentUser.getLocale();

      try
      {
         groups = contentLogic.getGroups(currentUser.getSiteId());
      }
      catch (DatabaseException e)
      {
         // A database failure is logged and sent to an error page. The way back is the session
         // "returnaction", which must be set because toString is called on it.
         Log2.logError(this.getClass(), e);
         BundleCache cache  = new BundleCache();
         String executionHint = cache.getString(locale, "errors.databaseexception");
         return new ErrorForward(req, executionHint, session.getAttribute("returnaction").toString());
      }

      req.setAttribute("grouplist", groups);
      session.setAttribute("submenu", "createMessage");

      return new Forward("/jsp/createmessage.jsp");
   }
}
