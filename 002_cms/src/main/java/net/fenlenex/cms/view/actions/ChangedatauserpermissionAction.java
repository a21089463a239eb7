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
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PermissionStateBean;
import net.fenlenex.cms.view.beans.UserInfoAndPermission;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * Processes the incoming request to change the permissions of users on a section or page.
 */

public class ChangedatauserpermissionAction extends Action {

   Engine userLogic = Engine.getInstance();
   BundleCache bundleCache = new BundleCache();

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
      HttpSession session = req.getSession();
      User user = (User) session.getAttribute("user");

      Locale locale = new Locale(user.getLanguage(), "");

      // pid contains the data id of the section/page to be processed
      // Data is a page or section - it is used in both cases
      // to get the resource object that is to be modified.
      long sectionId = 0;

      try {
         sectionId = Long.parseLong((String) session.getAttribute("pid"));
      } catch (NumberFormatException ex) {
         // User sent an invalid value
         return new ErrorForward(req, ex.getMessage());
      } // catch

      try {

         ArrayList blackList = (ArrayList) session.getAttribute("userPermission");
         long siteId = user.getSiteId();
         Data data = userLogic.getData(sectionId, siteId);

         // Create a new hashtable with a size equal to the number of listed users
         Hashtable current = data.getUserPermissions();
         Hashtable userp   = new Hashtable(blackList.size());

         UserInfoAndPermission entry;

         for (Iterator i = blackList.iterator(); i.hasNext();) {
            entry = (UserInfoAndPermission) i.next();
            if ( !current.containsKey(new Long(entry.getId())) )
               continue;

            User userpojo = userLogic.getUser(entry.getId());

            // Get the collection of parameters being submitted
            PermissionStateBean[] state = entry.getState();

            PermissionDescriptor[] descriptors = userLogic.describeUserPermissions(userpojo, data, locale);
            // the rights on this item, apart from the user's own rights
            FlagPair rights = new FlagPair(0L, 0L);

            if ( descriptors != null )
               for (int j = 0; j < descriptors.length; j++) {
                  long pm = descriptors[j].getPermissions();
                  boolean enabled = state[j].getEnabled();
                  boolean disabled = state[j].getDisabled();

                  rights.setAllowDeny(pm, enabled, disabled);
               } // for j

            // Register the permission into user permission hashtable
            userp.put(new Long(entry.getId()), rights);

            if ( data instanceof Section | data instanceof Site )
               userLogic.setUserPermissionOnPages((Section) data, entry.getId(), rights, siteId);
         } // for Iterator

         // Update the user permissions of the data
         data.setUserPermissions(userp);

         // Save the data to database
         try {
            userLogic.updateData(data, siteId, user.getId(), session.getId());
         } finally {
            // Remove the data from the list of the session listener and unlock it
            ((ActiveSessionListener) (session.getAttribute("userlistener"))).getList().remove(new Long(data.getId()));
            userLogic.unlockEntity(data, session.getId());
         }

         String language = req.getParameter("language");

         if ( language == null ) {
            language = userLogic.getSite(siteId).getLanguage();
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
         String t   = bundleCache.getString(locale, "errorbox.warning_title");
         String msg = bundleCache.getString(locale, "errors.logicexception");

                 session.setAttribute("hint", new ErrorBoxBean(t, msg));
                  return new Forward(session.getAttribute("returnaction").toString());

      } catch (DatabaseException ex) {
         return new ErrorForward(req, bundleCache.getString(locale, "errors.databaseexception"));
      } catch (CacheException ex) {
         String t   = bundleCache.getString(locale, "errorbox.warning_title");
         String msg = bundleCache.getString(locale, "errors.entitynotfoundexception");

         session.setAttribute("hint", new ErrorBoxBean(t, msg));
         return new Forward(session.getAttribute("returnaction").toString());

      }

      return new Forward(session.getAttribute("returnaction").toString());

   } // perform

} // class ChangedatauserpermissionAction
