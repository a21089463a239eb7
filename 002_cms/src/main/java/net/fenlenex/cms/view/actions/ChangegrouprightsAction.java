package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * This Action class is used to change the global permissions of a group.
 *
 * @see net.fenlenex.cms.view.controller.Action
 * @see net.fenlenex.cms.logic.Engine
 */

public class ChangegrouprightsAction extends Action {

   /**
    * The engine class allows to manage system objects like sites, groups, users, sections...
    */
   Engine groupLogic = Engine.getInstance();

   /**
    * Processes the specified HTTP request, and creates the corresponding HTTP response (or forwards to another web
    * component that will create it). Returns an Forward instance describing where and how control should be forwarded
    *
    * @param servlet <code>servlet</code> this servlet instance.
    * @param req     <code>servlet</code> pipes the request object.
    * @param resp    <code>servlet</code> pipes the response object.
    * @return <code>Forward</code>, an instance of action <code>Forward</code> that contains the result of the request.
    *         An ErrorForward will be returned if the id is invalid or a database error occurs.
    * @throws IOException      <code>IOException</code> if an input/output error occurs.
    * @exception ServletException <code>ServletException</code> if a servlet error occurs.
    */
   public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
         throws java.io.IOException, javax.servlet.ServletException {

      // ---- Instantiate the bundlecache to get localized messages --------------------------------------
      BundleCache bc = new BundleCache();

      // ---- Get the session from the httpservletrequest object -----------------------------------------
      HttpSession session = req.getSession();
      // ---- Instantiate the User object from User class, should be standard in every class -------------
      User user = (User) session.getAttribute("user");
      // ---- Get the preferred locale of the user -------------------------------------------------------
      Locale locale = user.getLocale();

      // ---- Get the id of the group to be processed ----------------------------------------------------
      String sid = req.getParameter("gid");
      Group g = null;

      try {
         // Try to load the Group object
         g = groupLogic.getGroup(new Long(sid).longValue(), user.getSiteId());
      } catch (DatabaseException e) {
         // ---- A db exception turned up ---------------------------------------------------------------
         return new ErrorForward(req, bc.getString(locale, "errors.databaseexception"));
      } catch (NumberFormatException e) {
         // ---- Parsin for long id did not work --------------------------------------------------------
         return new ErrorForward(req, e.getMessage());
      } catch (CacheException e) {
         // ---- Engine could not find the group --------------------------------------------------------
         String t = bc.getString(locale,"errorbox.warning_title");
         String msg = bc.getString(locale, "errors.entitynotfoundexception");

         session.setAttribute("hint", new ErrorBoxBean(t, msg));
         return new Forward(session.getAttribute("returnaction").toString());
      } // try

      // Get a list of permissions that is allowed for groups
      PermissionDescriptor[] p = groupLogic.describeAllowedPermissions(user);

      for (int j = 0; j < p.length; j++) {

         // Get the permission flag of the descriptor
         long pm = p[j].getPermissions();
         String pname = Long.valueOf(pm).toString();

         // ---- A permission is enabled if its parameter was submitted ---------------------------------
         boolean ena = false;
         if ( req.getParameter(pname) != null )
            ena = true;

         // ---- Set permissions to Group object --------------------------------------------------------
         g.getPermission().setFlag(pm, ena);
      } // for j

      try {

         // ---- Save group permissions to database -----------------------------------------------------
         groupLogic.updateGroup(g,user.getSiteId(),session.getId());

         groupLogic.unlockEntity(g, session.getId());

         // ---- Remove the group from the list of the session listener ---------------------------------
         ((ActiveSessionListener) (session.getAttribute("userlistener"))).getList().remove(new Long(g.getId()));

         // Load the site to get the language for the events
         Site s = (Site)groupLogic.getData(user.getSiteId(), user.getSiteId());

         net.fenlenex.cms.event.EventLog.queueModuleEvent(12, user.getSiteId(), g.getId(), user.getId(), servlet.getServletContext().getRealPath(""), s.getLanguage());
         net.fenlenex.cms.event.EventLog.queueLoggerEvent(12, user, new String[] {g.getName()});

      } catch (ResourceStoreException ex) {
         // ---- A system error ocurred ---------------------------------------------------------------
         String t = bc.getString(locale, "errorbox.warning_title");
         String msg = bc.getString(locale, "errors.logicexception");

         session.setAttribute("hint", new ErrorBoxBean(t, msg));
         return new Forward(session.getAttribute("returnaction").toString());

      } catch (DatabaseException ex) {
         // ---- Ooops, another database exception ----------------------------------------------------
         return new ErrorForward(req, bc.getString(locale, "errors.databaseexception"), session.getAttribute("returnaction").toString());
      } catch (CacheException ex) {
         Log2.logError(getClass(), ex);
      }

      // ---- Return to the group list if everything was okay ------------------------------------------
      return new Forward("/jsp/groups.do");
   } // perform

} // class ChangegrouprightsAction
