package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PermissionStateBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * This Action class is used to change the permissions of groups on a section or page.
 *
 * @see net.fenlenex.cms.view.controller.Action
 * @see net.fenlenex.cms.logic.Engine
 */


public class ChangedatagrouppermissionAction extends Action {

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

      // pid contains the data id of the section/page to be processed
      // Data is a page or section - it is used in both cases
      // to get the resource object that is to be modified.
      long sectionId = 0;

      try {
         // ---- Get the session attribute named pid and parse a long value ---------------------------
         sectionId = Long.parseLong((String) session.getAttribute("pid"));
      } catch (NumberFormatException ex) {
         // ---- User sent an invalid value ---------------------------------------------------------
         return new ErrorForward(req, ex.getMessage());
      } // try

      try {

         // ---- Retrieve the list of group permissions from the session --------------------------------
         ArrayList blackList = (ArrayList) session.getAttribute("groupPermission");
         // ---- Retrieve the current user --------------------------------------------------------------
         User u = (User) session.getAttribute("user");
         // ---- Load the Data object from database with engine class ------------------------------------
         long siteId = u.getSiteId();
         Data data = groupLogic.getData(sectionId, siteId);
         // ---- Create a new hashtable with a size equal to the number of listed groups -----------------
         Hashtable groupp = new Hashtable(blackList.size());
         // ---- Retrieve the current group permissions of this data -----------------------------------
         Hashtable current = data.getGroupPermissions();

         // ---- Process the permissions of all listed groups ------------------------------------------------
         GroupInfoAndPermission entry;
         for (Iterator i = blackList.iterator(); i.hasNext();) {
            // ---- Instantiate groupInfoAndPermission entry object from iterator i -------------------
            entry = (GroupInfoAndPermission) i.next();
            // ---- Skip groups without a permission entry on this data ------------------------------
            if ( !current.containsKey(new Long(entry.getId())) ) {
               continue;
            }
            // ---- Retrieve the group with the given id --------------------------------------------
            Group group = groupLogic.getGroup(entry.getId(), siteId);
            // ---- Get the submitted permission states ---------------------------------------------
            PermissionStateBean[] state = entry.getState();
            // ---- Get a list of permissions that is allowed for this data type --------------------------
            PermissionDescriptor[] p = groupLogic.describeGroupPermissions(group, data, locale);
            // the rights on this item, apart from the group's own rights
            BitFlags rights = new BitFlags(0L);

            // ---- Check if p is not null and enumerate the permission change ----------------------
            if ( p != null )
               for (int j = 0; j < p.length; j++) {

                  // ---- Get the permission flag of the descriptor ---------------------------------
                  long pm = p[j].getPermissions();

                  // ---- Check if state is enabled and set the value to enabled(boolean) -----------------
                  boolean ena = state[j].getEnabled();
                  // ---- Set the permission of the group on this item ------------------------------------------------
                  rights.setFlag(pm, ena);
               } // for j

            // ---- Register the permission into group permission hashtable ------------------------------------------
            groupp.put(new Long(entry.getId()), rights);

            // ---- Save the group permission of a section or site ----------------------------------------------------
            if ( data instanceof Section | data instanceof Site )
               groupLogic.setGroupPermissionOnPages((Section) data, entry.getId(), rights, user.getSiteId(), user.getId());
         } // for Iterator

         // ---- Update the group permissions of the data ----------------------------------------------
         data.setGroupPermissions(groupp);

         // ---- Save the data to database ------------------------------------------------------------------------
         try {
            groupLogic.updateData(data, siteId, u.getId(), session.getId());
         } finally {
            // ---- Remove the data from the list of the session listener ----------------------------------------
            ((ActiveSessionListener) (session.getAttribute("userlistener"))).getList().remove(new Long(data.getId()));

            // ---- Unlock Data if you finished editing --------------------------------------------------------------
            groupLogic.unlockEntity(data, session.getId());
         }

         String language = req.getParameter("language");

         if ( language == null ) {
            language = groupLogic.getSite(siteId).getLanguage();
         }

         if ( data.isPage() )
            net.fenlenex.cms.event.EventLog.queueModuleEvent(18, siteId, sectionId, user.getId(), servlet.getServletContext().getRealPath(""), language);
         else
            net.fenlenex.cms.event.EventLog.queueModuleEvent(20, siteId, sectionId, user.getId(), servlet.getServletContext().getRealPath(""), language);

         if ( data.isPage() )
            net.fenlenex.cms.event.EventLog.logDataEvent(18,user, data, language);
         else
            net.fenlenex.cms.event.EventLog.logDataEvent(20,user, data, language);

      } catch (ResourceStoreException ex) {
         // ---- A system error ocurred ---------------------------------------------------------------
         String t = bc.getString(locale, "errorbox.warning_title");
         String msg = bc.getString(locale, "errors.logicexception");

         session.setAttribute("hint", new ErrorBoxBean(t, msg));
         return new Forward(session.getAttribute("returnaction").toString());

      } catch (DatabaseException ex) {
         // ---- Ooops, another database exception ----------------------------------------------------
         return new ErrorForward(req, bc.getString(locale, "errors.databaseexception"));
      } catch (CacheException aae) {
         Log2.logError(getClass(), aae);
         String t = bc.getString(locale, "errorbox.warning_title");
         String msg = bc.getString(locale, "errors.entitynotfoundexception");

         session.setAttribute("hint", new ErrorBoxBean(t, msg));
         return new Forward(session.getAttribute("returnaction").toString());
      }

      // ---- Return to the calling page ------------------------------------------------------------------
      return new Forward(session.getAttribute("returnaction").toString());
   } // perform

} // class ChangedatagrouppermissionAction
