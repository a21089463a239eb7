package net.fenlenex.cms.view.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.backup.SiteBackup;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This Action class implements the backup functionality for a whole site.
 *
 * @see net.fenlenex.cms.view.controller.Action
 * @see net.fenlenex.cms.logic.Engine
 */

public class BackupsiteAction extends Action {

   /**
    * The engine class allows to manage system objects like sites, groups, users, sections...
    */
   private net.fenlenex.cms.logic.Engine permissionLogic = net.fenlenex.cms.logic.Engine.getInstance();

   public static final String BACKUP_FOLDER = "/backup/";

   BundleCache bundleCache = new BundleCache();

   /**
    * Processes the specified HTTP request, and creates the corresponding HTTP response (or forwards to another web
    * component that will create it). Returns an Forward instance describing where and how control should be forwarded
    *
    * @param servlet <code>servlet</code> this servlet instance.
    * @param req     <code>servlet</code> pipes the request object.
    * @param resp    <code>servlet</code> pipes the response object.
    * @return <code>Forward</code>, an instance of action <code>Forward</code> that contains the result of the request.
    *         An ErrorForward will be returned if the site could not be loaded.
    * @throws IOException      <code>IOException</code> if an input/output error occurs.
    * @exception ServletException <code>ServletException</code> if a servlet error occurs.
    */
   public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
         throws java.io.IOException, javax.servlet.ServletException {

      HttpSession session = req.getSession();
      Locale locale = ((User) session.getAttribute("user")).getLocale();

      // --- Check for userfilter ---------------------------------------------------------------------------
      if ( session.getAttribute("userfilter") == null )
         session.setAttribute("userfilter", new net.fenlenex.cms.view.beans.UserFilterBean());

      // --- Check for usersorter
      if ( session.getAttribute("usersorter") == null )
         session.setAttribute("usersorter", new net.fenlenex.cms.view.beans.SortBean());

      String sid = req.getParameter("sid");
      String action = req.getParameter("action");

      String msg;

      // --- Try to parse the selected site id, an invalid id leaves it at 0 --------------------------------
      long siteId = 0;
      try {
         siteId = Long.parseLong(sid);
      } catch (Exception ex) {
      }

      if ( siteId == 0 ) {
         return new Forward(session.getAttribute("returnaction").toString());
      }

      // --- Check if there is an alternate page to be shown -------------------------------------------------
      if ( action == null ) {

         // --- Get the site from the database ---------------------------------------------------------------
         req.setAttribute("siteId",sid);

         try {
            req.setAttribute("siteName",net.fenlenex.cms.logic.Engine.getInstance().getSite(siteId).getLink());
         } catch (DatabaseException dbe) {
            msg = bundleCache.getString(locale, "errors.databaseexception");
            return new ErrorForward(req, msg);
         }

         session.setAttribute("cancelaction", "/jsp/backupsite.do");
         return new Forward("/jsp/sitebackup.jsp");
      } // if action==null

      String fileName = req.getParameter("filename");
      // --- Keep only the file name so the backup file stays inside the backup folder
      if ( fileName != null )
         fileName = new File(fileName).getName();
      String backupFolder = servlet.getServletContext().getRealPath(BACKUP_FOLDER);

      File fd = new File(backupFolder);
      fd.mkdirs();

      net.fenlenex.cms.logic.Engine engine = net.fenlenex.cms.logic.Engine.getInstance();

      String backupFile = backupFolder + "/" + fileName;

      if ( action.equalsIgnoreCase("backup") ) {
         engine.backupSite(siteId, new FileOutputStream(backupFile));
         return new Forward(session.getAttribute("returnaction").toString());
      } else
      if ( action.equalsIgnoreCase("rollback") ) {


         File file = new File(backupFile);
         if ( !file.exists() ) {
            String t = bundleCache.getString(locale,"errorbox.warning_title");
            msg = bundleCache.getString(locale,"sitebackup.backupnotexist");
            session.setAttribute("hint", new net.fenlenex.cms.view.beans.ErrorBoxBean(t, msg));
            return new Forward(session.getAttribute("returnaction").toString());
         }

         // --- Check that the backup belongs to the selected site
         if ( !new SiteBackup().matchesSiteId(new FileInputStream(backupFile),siteId, new File(backupFile).length()) ) {
            String t = bundleCache.getString(locale,"errorbox.warning_title");
            msg = bundleCache.getString(locale, "sitebackup.errorid");
            session.setAttribute("hint", new net.fenlenex.cms.view.beans.ErrorBoxBean(t, msg));
            return new Forward(session.getAttribute("returnaction").toString());
         }

         engine.restoreSite(new FileInputStream(backupFile), siteId, (net.fenlenex.cms.view.support.SessionRegistry)servlet.getServletContext().getAttribute("activesessions"));
         return new Forward(session.getAttribute("returnaction").toString());
      }
      return new Forward("/jsp/sitebackup.jsp");

   } // perform

   /**
    * This method checks if the user has the right to back up and restore sites.
    *
    * @param user <code>User</code> the author of the site-backup or site-restore request.
    * @return <code>boolean</code>, true if check succeeded.
    */
   public boolean checkPermission(User user) {
      user.getPermission();
      try {
         return permissionLogic.hasAnyPermission(user, 8388608L);
      } catch (Exception ex) {
         return false;
      }
   } // checkPermission

} // class BackupsiteAction
