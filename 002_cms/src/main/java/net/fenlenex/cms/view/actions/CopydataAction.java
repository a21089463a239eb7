/*
 * Copies or moves the entities listed in "pid" into the destination given by "destid". It works
 * from the "copylist" array that CopymoveAction stores in the session. For each id it releases the
 * entity's lock, checks that the entity may be placed under the destination, calls the engine to
 * move or copy it, and queues event and logger records. The first failed check or caught exception
 * stops the loop, stores an ErrorBoxBean hint in the session and forwards to the copy list page.
 * Entities handled before that point stay where they were put. A full run ends with a success hint
 * that names the destination section.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.LogicException;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class CopydataAction extends net.fenlenex.cms.view.controller.Action
{
   /**
    * Engine singleton that performs every lookup, lock, permission, move and copy in this action.
    */
   Engine contentLogic = Engine.getInstance();


   /**
    * process
    *
    * @param req HttpServletRequest
    * @param res HttpServletResponse
    * @return Forward object denoted by key for this action
    * @throws ServletException
    */
   public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req , HttpServletResponse res)
   throws IOException, ServletException
   {
      // Calls on the same action instance run one at a time because perform is synchronized. One
      // BundleCache resolves the localized messages, except in the not-found and duplicate-name
      // branches, which make their own.
      BundleCache cache  = new BundleCache();
      HttpSession session = req.getSession();
      // The session must hold a "user" attribute, since its locale and site id are read at once.
      User currentUser = (User)session.getAttribute("user");
      Locale locale = currentUser.getLocale();
      long siteId = currentUser.getSiteId();
      boolean move = false;

      // Only the exact value "1" selects a move; an absent parameter or any other value means
      // copy.
      if( req.getParameter("move")!= null)
         move = req.getParameter("move").equals("1");

      String [] ids = req.getParameterValues("pid");
      // A missing or non-numeric "destid" makes the Long constructor throw NumberFormatException,
      // which this method does not catch.
      long toId = new Long(req.getParameter("destid")).longValue();
      // временное хранение списка копирования
      Vector vwm = CollectionUtils.toVector((Object [])session.getAttribute("copylist"));

      // With no "pid" values nothing is touched and only the "copydata.listempty" hint is set.
      if (ids != null)
      {
         long id;
         for (int i = 0; i < ids.length; i++)
         {
            // This parse runs before the try, so a malformed id propagates out of perform instead
            // of producing a hint.
            id = new Long(ids[i]).longValue();
            try
            {
                  Site site = (Site)contentLogic.getEntity(siteId, siteId);
				  // снимаем блокировку объекта
				  contentLogic.unlock(id, session.getId());
				  ((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(id));
                  // The lookup happens after the unlock. A CacheException here is swallowed, so
                  // the entity counts as not found and the id is skipped without any message.
                  Entity currentEntity = null;
                  try {currentEntity = contentLogic.getEntity(id, currentUser.getSiteId());} catch (CacheException cee) {}

                  if (currentEntity == null) continue;
 				  // The original parent is captured now so that move and copy logs can name it
 				  // after the entity has been placed elsewhere.
 				  Entity currentEntityParent = contentLogic.getEntity(currentEntity.getParentId(), siteId);
                  // A missing parent aborts the whole batch with the entity-not-found hint, not
                  // just this id.
                  if (currentEntityParent == null)
                  {
                  	 BundleCache bundle = new BundleCache();
                     session.setAttribute("hint", new ErrorBoxBean(bundle.getString(locale, "errorbox.warning_title"),bundle.getString(locale, "errors.entitynotfoundexception")));
                     return new Forward("/jsp/copylist.jsp");
                  }
                  
                  // объект уже находится в разделе назначения
                  if (currentEntityParent.getId() == toId)
                     throw new DuplicateNameException();

                  // In move mode a page needs a name that is free under the destination, and a
                  // section is always refused with "errors.movesectionunsupported".
                  if (move)
                  {
                      // Проверка на возможность переносить
                      if (currentEntity.isData())
                      {
                      	 Data data = (Data)currentEntity;
    					 if (data.isPage() && !contentLogic.checkPageName(data.getName(), ((Page)data).getLink(), 0, toId, siteId))
                         {
                         	 String message = cache.getString(locale, "errorbox.warning_title");
                             String executionHint = cache.getString(locale, "errors.cannotmovepage");
                             session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
                             return new Forward("/jsp/copylist.jsp");
                         }
                         if (((Data)currentEntity).isSection())
                         {
                         	 String message = cache.getString(locale, "errorbox.warning_title");
                             // Сообщение о том что перенесение секции не поддерживаются
                             String executionHint = cache.getString(locale, "errors.movesectionunsupported");
                             session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
                             return new Forward("/jsp/copylist.jsp");
                         }
                         
                      }

                	  // Links are rewritten after the move, and only for Page and Resource
                	  // instances.
                	  contentLogic.moveEntity(id, toId, siteId, currentUser.getId(), session.getId());
                      if (currentEntity instanceof Page)
                      	  contentLogic.rewritePageLinks((Page)currentEntity, siteId, currentUser.getId());
                      if (currentEntity instanceof Resource)
      	                  contentLogic.rewriteResourceLinks((Resource)currentEntity, siteId, currentUser.getId());

                      // язык для записи событий
                      String lang = req.getParameter("language");
                      // Events are logged in the request's "language" if given, otherwise in the
                      // site's language.
                      if (lang == null) lang = contentLogic.getSite(siteId).getLanguage();

                      // The event code depends on the kind of entity: page, section or element.
                      if (currentEntity.isData())
                      {
                         Data data = (Data)currentEntity;
                         
                         if (data.isPage())
                         {
                            EventLog.queueModuleEvent(69, siteId, id, currentUser.getId(), servlet.getServletContext().getRealPath(""), lang);
                            // The parent is read again after the move, so the logger gets the
                            // entity name, the old parent's name and the new parent's name.
                            Entity parent = contentLogic.getEntity(currentEntity.getParentId(), siteId);
                            if (parent != null) EventLog.queueLoggerEvent(69, currentUser, new String[]{currentEntity.getName(), currentEntityParent.getName(), parent.getName()});
                            
                         }
                         else if (data.isSection())
                         {
                            EventLog.queueModuleEvent(71, siteId, id, currentUser.getId(), servlet.getServletContext().getRealPath(""), lang);
                            Entity parent = contentLogic.getEntity(currentEntity.getParentId(), siteId);
                            if (parent != null) EventLog.queueLoggerEvent(71, currentUser, new String[]{currentEntity.getName(), currentEntityParent.getName(), parent.getName()});
                         }

                      }
                      else if (currentEntity.isElement())
                      {
                         EventLog.queueModuleEvent(70, siteId, id, currentUser.getId(), servlet.getServletContext().getRealPath(""), lang);
                         // For elements the destination is looked up directly by toId.
                         Entity parent = contentLogic.getEntity(toId, siteId);
                         if (parent != null)  EventLog.queueLoggerEvent(70, currentUser, new String[]{currentEntity.getName(), currentEntityParent.getName(), parent.getName()});
                      }
                      
                      // The copy list is written back after each move. If a later id fails and
                      // returns early, the session list still leaves out the entities already
                      // moved.
                      removeEntityById(vwm, id);
                      session.setAttribute("copylist", (Entity[])vwm.toArray(new Entity[0]));
                     continue;
                  }

                  // Check that the copy can be placed at the destination
                  if (currentEntity.isData())
                  {
                  	 Data data = (Data)currentEntity;
    				 if (data.isPage() && !contentLogic.checkPageName(data.getName(), ((Page)data).getLink(), 0, toId, siteId))
                     {
                     	 String message = cache.getString(locale, "errorbox.warning_title");
                         String executionHint = cache.getString(locale, "errors.cannotcopypage");
                         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
                         return new Forward("/jsp/copylist.jsp");
                     }
                     if (data.isSection())
                     {
                        if (!contentLogic.checkSectionName(data.getName(), ((Section)data).getLink(), 0, toId, siteId))
                        {
                        	String message = cache.getString(locale, "errorbox.warning_title");
                            String executionHint = cache.getString(locale, "errors.cannotcopysection");
                            session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
                            return new Forward("/jsp/copylist.jsp");
                        }
                        if (!contentLogic.isNotAncestor(data.getId(), toId, siteId))
                        {
                         	String message = cache.getString(locale, "errorbox.warning_title");
                            String executionHint = cache.getString(locale, "errors.cantcopymovetochild");
                            session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
                            return new Forward("/jsp/copylist.jsp");
                            
                        }
                     }
                  }

                  // Copy the entity to the destination
                  Entity cloneEntity = contentLogic.copyEntity(id, toId, siteId, currentUser.getId(), session.getId());

                  // The language is chosen as in the move branch, but the site is read through
                  // getEntity instead of getSite.
                  String lang = req.getParameter("language");

                  if (lang == null)
            	     lang = ((Site)contentLogic.getEntity(siteId, siteId)).getLanguage();

                  if (currentEntity.isData())
                  {
                     Data data = (Data)currentEntity;
                     if (data.isPage())
                     {
                     	 // When the source is an error page, the clone's error-page flag is
                     	 // cleared and saved, so the copy is stored as an ordinary page.
                     	 if (((Page)data).isErrorPage())
                         {
                         	((Page)cloneEntity).setErrorPage(false);
                         	contentLogic.updateData((Page)cloneEntity, siteId, currentUser.getId(), session.getId());
                         }

                        // The copy event is queued with the source id, not the clone's id. Copied
                        // entities, unlike moved ones, stay in the session copy list.
                        EventLog.queueModuleEvent(28, siteId, id, currentUser.getId(), servlet.getServletContext().getRealPath(""), lang);
                        Entity parent = contentLogic.getEntity(toId, siteId);
                        if (parent != null) EventLog.queueLoggerEvent(28, currentUser, new String[]{currentEntity.getName(), currentEntityParent.getName(), parent.getName()});
                     }
                     else if (data.isSection())
                     {
                        EventLog.queueModuleEvent(30, siteId, id, currentUser.getId(), servlet.getServletContext().getRealPath(""), lang);
                        Entity parent = contentLogic.getEntity(toId, siteId);
                        if (parent != null) EventLog.queueLoggerEvent(30, currentUser, new String[]{currentEntity.getName(), currentEntityParent.getName(), parent.getName()});
                     }
                  }
                  else if (currentEntity.isElement())
                  {
                     EventLog.queueModuleEvent(29, siteId, id, currentUser.getId(), servlet.getServletContext().getRealPath(""), lang);
                     Entity parent = contentLogic.getEntity(toId, siteId);
                     if (parent != null) EventLog.queueLoggerEvent(29, currentUser, new String[]{currentEntity.getName(), currentEntityParent.getName(), parent.getName()});
                  }
            }

            catch (DuplicateNameException dne)
            {
               // This covers both the same-destination check above and any DuplicateNameException
               // raised by the engine.
               BundleCache bundle = new BundleCache();
               String message = bundle.getString(locale, "errorbox.warning_title");
               String executionHint = bundle.getString(locale, "errors.existresourcename");

               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward("/jsp/copylist.jsp");
            }
            catch (ResourceStoreException re)
            {
               String message = cache.getString(locale, "errorbox.warning_title");
               String executionHint = cache.getString(locale, "errors.logicexception");
               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward("/jsp/copylist.jsp");
            }
			catch (LogicException le)
            {
               String message = cache.getString(locale, "errorbox.warning_title");
               String executionHint = cache.getString(locale, "errors.not_can_edit");

               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward("/jsp/copylist.jsp");
            }
            catch (CacheException e)
            {
               // Only this branch and the database branch log the exception before showing a hint.
               Log2.logError(this.getClass(), e);
               String message = cache.getString(locale, "errorbox.warning_title");
               String executionHint = cache.getString(locale, "errors.logicexception");
               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward("/jsp/copylist.jsp");
            }
            catch (DatabaseException e)
            {
               Log2.logError(this.getClass(), e);
            	// A database failure goes through ErrorForward instead of an ErrorBoxBean hint,
            	// though it still targets the copy list page.
            	String executionHint = cache.getString(locale, "errors.databaseexception");
            	return new ErrorForward(req, executionHint, "/jsp/copylist.jsp");
            }
            catch(LogicRuntimeException le)
            {
               String message = cache.getString(locale, "errorbox.warning_title");
               // LogicRuntimeException is reported as a missing page license.
               String executionHint = cache.getString(locale, "errors.notPageLicense");
               session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
               return new Forward("/jsp/copylist.jsp");
            }
         }
         
         // The name stays empty if findSection fails. The success hint is still shown, just
         // without a section name.
         String name = "";
         try
         {
            name = contentLogic.findSection(toId, siteId).getName();
         }
         catch (DatabaseException e)
         {
            Log2.logError(this.getClass(), e);
         }
         
         String message = cache.getString(locale, "errorbox.warning_title");
         String executionHint;
         if (move) executionHint = cache.getString(locale, "copydata.moved");
         else executionHint = cache.getString(locale, "copydata.copied");
         // Appends a space and the name in backslash-escaped double quotes. For a section named
         // News this gives the text ` \"News\"` after the localized message.
         executionHint += " \\\"" + name + "\\\"";
         
         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
                        // обновляем копилист
		 session.setAttribute("copylist", (Entity[])vwm.toArray(new Entity[0]));
      }
      else
      {
     	 // Only reached when the request carried no "pid" values at all.
     	 String message = cache.getString(locale, "errorbox.warning_title");
         String executionHint;
         executionHint = cache.getString(locale, "copydata.listempty");
         session.setAttribute("hint", new ErrorBoxBean(message, executionHint));
      }

      return new Forward("/jsp/copylist.jsp");
   }

   /**
    * Remove entity from Vector by id.
    * @param v - Vector with Entities.
    * @param id - id of Entity.
    */
   private void removeEntityById(Vector v, long id)
   {
   	// Linear scan that removes only the first entity with a matching id and then returns. When
   	// nothing matches, the vector is left unchanged.
   	for (int i = 0; i < v.size(); i++) if (((Entity)v.get(i)).getId() == id)
   	{
   		v.remove(i);
   		return;
   	}
   }
}
