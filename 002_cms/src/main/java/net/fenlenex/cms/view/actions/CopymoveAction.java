/*
 * Builds the list of entities to offer on the copy/move page from a comma-separated id list in
 * "pid", or in "id" when "pid" is absent. An id is kept only if it parses, resolves to an entity,
 * and the user holds the move/copy right on its parent. A Data entity also needs that right on
 * itself. Each accepted entity has this session's lock released and is kept only if no lock
 * remains. A non-empty result becomes the session "copylist" that CopydataAction reads; an empty
 * one yields a hint and a return to "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Forward;

public class CopymoveAction extends net.fenlenex.cms.view.controller.Action
{
   /**
    * Both fields are created with the instance and shared by every call.
    */
   Engine contentLogic = Engine.getInstance();
   BundleCache bundleCache = new BundleCache();

   /**
    * process
    *
    * @param req HttpServletRequest
    * @param res HttpServletResponse
    * @return Forward object denoted by key for this action
    * @throws ServletException
    */
   public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
   throws IOException, ServletException
   {
      HttpSession session = req.getSession();
      User currentUser = (User)session.getAttribute("user");
      Locale locale = currentUser.getLocale();
      String pid = req.getParameter("pid");

      // "pid" wins when both parameters are present.
      if (pid == null)
      {
         pid = req.getParameter("id");
      }

      String[] ids = TextUtils.splitCommas(pid);
      ArrayList copyable = new ArrayList(ids.length);

      try
      {
         for (int i = 0; i < ids.length; i++)
         {
            long id = 0;
            Entity ent = null;

            // A bad number or a cache failure is logged and leaves ent null, so the next check
            // skips this id.
            try {id = new Long(ids[i]).longValue(); ent = contentLogic.getEntity(id, currentUser.getSiteId());} catch (NumberFormatException nfe) {Log2.logError(this.getClass(), nfe);} catch (CacheException e) {Log2.logError(this.getClass(), e);}
            try
            {
            	// 1048576L - маска права на перемещение/копирование
            	if (ent == null || !(contentLogic.hasPermission((net.fenlenex.cms.kernel.Data)contentLogic.getEntity(ent.getParentId(), currentUser.getSiteId()), currentUser.getId(), 1048576L, currentUser.getSiteId()))) {continue;}
            	if (ent instanceof Data)
            		if (!contentLogic.hasPermission((Data)ent, currentUser.getId(), 1048576L, currentUser.getSiteId())) continue;
            		
            }
            catch (CacheException e) {continue;}
            catch (ResourceStoreException e) {continue;}

            // снять лок компоненты
            contentLogic.unlockEntity(ent, session.getId());
            ((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(ent.getId()));
            
            // The lock is checked after this session's own lock is released. An entity that is
            // still locked is dropped without a message.
            if (!contentLogic.isEntityLocked(ent))
            	copyable.add(ent);
         }
      }
      catch (DatabaseException e)
      {
         // A DatabaseException anywhere in the loop discards the whole list and returns to the
         // page stored in "returnaction".
         Log2.logError(this.getClass(), e);
         String message = bundleCache.getString(locale, "errorbox.warning_title");
         String executionHint = bundleCache.getString(locale, "errors.databaseexception");

         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
         return new Forward(session.getAttribute("returnaction").toString());
      }

      if (copyable.size() > 0)
      {
    	 // The heading follows the first entity only: resource for an element, page for a page,
    	 // section otherwise.
    	 Entity entity = (Entity)copyable.get(0);
         if (entity.isElement())
            req.setAttribute("heading", bundleCache.getString(locale, "navigation.copyresource"));
         else if (((Data)entity).isPage())
            req.setAttribute("heading", bundleCache.getString(locale, "navigation.copypage"));
         else
            req.setAttribute("heading", bundleCache.getString(locale, "navigation.copysection"));

         TreeBean treeBean = new TreeBean("emptyActions", 1, TreeBean.RSMASK_EMPTY);
         session.setAttribute("tree", treeBean);

         // Replaces any earlier copy list, and the "copymove" submenu is marked for the page.
         session.setAttribute("copylist", (Entity[])copyable.toArray(new Entity[0]));
         session.setAttribute("submenu", "copymove");
         return new Forward("/jsp/copy-move.jsp");
      }
      else
      {
    	 String message = bundleCache.getString(locale, "errorbox.warning_title");
         // Сообщение о том что все элементы выбранные не могуд быть перемещены/скопированы
         String executionHint = bundleCache.getString(locale, "copy-movepage.notElements");
         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
         return new Forward(session.getAttribute("returnaction").toString());
      }
   }
}
