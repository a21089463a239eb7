/*
 * Processes the resource-selection page of the menu editor in two phases. First, when a "title"
 * type is present, it records that type as "iconfor", then validates and saves the editing menu's
 * style, releasing its lock and dropping its id from the session listener's list beforehand. Then
 * the "mode" parameter picks the next step. "cancel" clears the navigation attributes and returns
 * to the modules list, "image" redisplays the resource page, "tree" sets up tree navigation, and
 * "upload" stores an uploaded file under a parent entity. With no mode, or an unrecognised one, it
 * forwards to the languages configuration page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * обработка данных, сгенерированных скриптом страницы <em>menuedit_resources.jsp</em>
 * 
 */
public class OldeditmenuresourcesAction extends Action {
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Engine logic = Engine.getInstance();
		EntityFormHandler formhandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		HttpSession session = req.getSession();
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

		// When "title" is absent the style step is skipped entirely and only "mode" is handled.
		String type = req.getParameter("title");	
		
		try {
			if (type != null) {
				// OldeditmenustyleAction later reads "iconfor" to decide whether a chosen image
				// goes to the sub-menu or the top-bar image.
				session.setAttribute("iconfor", type);
				SimpleMenu menu = (SimpleMenu)session.getAttribute("editingmenu");
				Vector styles = null;
				Style style = menu.getStyle();
				String errmsg;
				
				if ((errmsg = formhandler.updateMenuStyle(req, style, new Locale(user.getLanguage(), ""))) != null) {	
					req.setAttribute("errormsg", new ErrorMsgBean(errmsg));
					session.setAttribute("editingmenu", menu);
					return new Forward("/jsp/oldmenu.do?fromedit=true&r="+Math.random());
				}
	
				// Unlocking and removing the style id from the listener's list both happen before
				// the save, so the style is already unlocked even if saveStyle throws.
				logic.unlockEntity(style, session.getId());
				((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(style.getId()));
				logic.saveStyle(style, user.getSiteId(), session.getId());
				session.setAttribute("editingmenu", menu);
			}
			
		} catch (DatabaseException dex) {
			session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
				cache.getString(locale, "errors.databaseexception")));
			// Unlike OldeditmenuresourceAction, "returnaction" is treated here as a name relative
			// to "/jsp/".
			return new Forward("/jsp/" + session.getAttribute("returnaction"));	
		} catch (ResourceStoreException dcex) {
			session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
				cache.getString(locale, "errors.logicexception")));
			return new Forward("/jsp/" + session.getAttribute("returnaction"));	
		} 
		
		String mode = req.getParameter("mode");
		
		if (mode != null) {
			// Cancel removes the editing context and every navigation attribute that the "tree"
			// mode sets.
			if (mode.equals("cancel")) {// отмена
				session.removeAttribute("module");
				session.removeAttribute("current");
				session.removeAttribute("oldcurrent");
				session.removeAttribute("attr");
				session.removeAttribute("icon");
				session.removeAttribute("treenodeaction");
				session.removeAttribute("treeleafaction");
				session.removeAttribute("returnaction");
				session.removeAttribute("cancelaction");
				session.removeAttribute("iframereturn");
				session.removeAttribute("datatype");
				
				return new Forward("/jsp/modules.do");
			}
			
			if (mode.equals("image")) {// выбор изображения
				return new Forward("/jsp/old_menuedit_resources.jsp");
			}
			
			if (mode.equals("tree")) { // выбор внутреннего используемого ресурса
				
				// The tree pages read these session attributes as their node, leaf, return, cancel
				// and iframe targets.
				session.setAttribute("treenodeaction", "tree.do");
				session.setAttribute("treeleafaction", "resourceslist.do");
				session.setAttribute("returnaction", "languagesmodule.do");
				session.setAttribute("cancelaction", "sections.do");
				session.setAttribute("iframereturn", "resourceslist.do?datatype=2");
				// The "datatype" attribute and the iframereturn query both carry the value 2.
				Integer type2 = new Integer(2);
				session.setAttribute("datatype", type2);
				return new Forward("/jsp/tree.do");
			}
			
			if (mode.equals("upload")) {// загрузка изображения или любого другого контента
				BundleCache cch = new BundleCache();
				
				try {
					// "id" names the parent entity; a missing or non-numeric value throws
					// NumberFormatException, which none of the catches below handle.
					long id = new Long(req.getParameter("id")).longValue();
					Resource resource = logic.readResource(req);
					Entity parent = logic.getEntity(id, user.getSiteId());
					
					// The permission is checked on the parent with the mask shown; on denial a
					// hint is set and nothing is saved.
					if (!logic.hasPermission((net.fenlenex.cms.kernel.Data)parent, user.getId(), 1048576L, user.getSiteId())) {
						session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
						cache.getString(locale, "errors.not_can_edit")));
						return new Forward("/jsp/" + session.getAttribute("returnaction").toString());	
					}
					
					String name = resource.getFilename();
					
					resource.setSystem(false);
					
					// With a null or empty filename nothing is saved, and the flow still ends on
					// the resource page.
					if ((name != null) && (!name.equals(""))) {
						int index = name.lastIndexOf(".");
						// The extension is the text after the last dot, lowercased: "Logo.PNG"
						// gives index 4 and "png"; a name with no dot gives index -1, so the whole
						// name becomes the extension.
						String ext = name.substring(index + 1, name.length()).toLowerCase(locale);
						String mime = (String)MimeTypes.getMimeTypes().get(ext);
						
						// An unknown extension leaves the type that readResource assigned.
						if (mime != null)
							resource.setType(mime);
						
						resource.setParentId(id);
						resource.setDate((new Date()).getTime());
						Entity saved = logic.saveResource(resource, user.getSiteId());
						Site site = logic.getSite(user.getSiteId());
						// The same event code goes both to the module queue, with the saved id,
						// the real path and the site language, and to the logger queue.
						EventLog.queueModuleEvent(81, user.getSiteId(), saved.getId(), user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
						EventLog.queueLoggerEvent(81, user, null);
					}
				} catch (DuplicateNameException e) {
					String title;
					String message;
					title = new BundleCache().getString(locale, "errorbox.warning_title");
					message = cache.getString(locale, "errors.existresourcename");
					session.setAttribute("hint", new ErrorBoxBean(title, message));
					return new Forward("/jsp/" + session.getAttribute("returnaction"));
				} catch (IOException e) {
					// An I/O failure uses an ErrorForward carrying the message, instead of a
					// session hint.
					return new ErrorForward(req, cch.getString(locale, "errors.ioexception"), "/jsp/" + (String)session.getAttribute("returnaction"));
				} catch (CacheException cex) {
					session.setAttribute("hint", new ErrorBoxBean(cch.getString(locale, "errorbox.warning_title"),
					cch.getString(locale, "errors.entitynotfoundexception")));
					return new Forward("/jsp/" + session.getAttribute("returnaction"));
				} catch (DatabaseException dex) {
					session.setAttribute("hint", new ErrorBoxBean(cch.getString(locale, "errorbox.warning_title"),
					cch.getString(locale, "errors.databaseexception")));
					return new Forward("/jsp/" + session.getAttribute("returnaction"));
				} catch (ResourceStoreException dcex) {
					session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
					cache.getString(locale, "errors.logicexception")));
					return new Forward("/jsp/" + session.getAttribute("returnaction"));
				}
				// A successful upload, or an empty filename, returns to the resource page.
				return new Forward("/jsp/old_menuedit_resources.jsp");
			}
		}	
		// Reached when "mode" is absent or matches none of the four values.
		return new Forward("/jsp/languagesconfig.jsp");
	}
}
