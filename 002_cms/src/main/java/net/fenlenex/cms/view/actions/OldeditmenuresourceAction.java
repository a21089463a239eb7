/*
 * Handles a submit from the menu style editor. It applies the request's style fields to the style
 * of the menu held in the session under "editingmenu", saves that style, then prepares the
 * resource list page for the resource type named by the "title" parameter. A validation error
 * sends the user back to the menu form with a message. A database or store failure puts a warning
 * box in the session and forwards to the session's "returnaction". On success the page gets the
 * sorted MIME type names as an iterator, together with the raw type and its localized title.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * обновление стиля редактируемого меню, переход в список ресурсов соответствующего типа
 * 
 */
public class OldeditmenuresourceAction extends Action {
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Engine logic = Engine.getInstance();
		EntityFormHandler formhandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		HttpSession session = req.getSession();
		// The session is expected to hold a User under "user"; its locale picks the bundle
		// messages used below.
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

		// "title" carries the resource type key, which serves both as the "type" attribute and as
		// the bundle key for the page title.
		String type = req.getParameter("title");
		
		try {
			SimpleMenu menu = (SimpleMenu)session.getAttribute("editingmenu");
			Vector styles = null;
			Style style = menu.getStyle();
			String errmsg;
			
			// A non-null result is a validation message, and the style is then not saved; form
			// messages use a locale built from the user's language alone.
			if ((errmsg = formhandler.updateMenuStyle(req, style, new Locale(user.getLanguage(), ""))) != null) {	
				req.setAttribute("errormsg", new ErrorMsgBean(errmsg));
				session.setAttribute("editingmenu", menu);
				// The random "r" parameter makes each forward URL differ from the previous one.
				return new Forward("/jsp/oldmenu.do?fromedit=true&r="+Math.random());
			}

			logic.saveStyle(style, user.getSiteId(), session.getId());
			session.setAttribute("editingmenu", menu);
		} catch (DatabaseException dex) {
			session.setAttribute("hint", new ErrorBoxBean(cache.getString(new Locale(user.getLanguage(), ""), "errorbox.warning_title"),
				cache.getString(new Locale(user.getLanguage(), ""), "errors.databaseexception")));
			// Here "returnaction" is used as the complete forward path, without a "/jsp/" prefix.
			return new Forward(session.getAttribute("returnaction").toString());	
		} catch (ResourceStoreException dcex) {
			session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
				cache.getString(locale, "errors.logicexception")));
			return new Forward(session.getAttribute("returnaction").toString());	
		}
		
		((MainMenuBean)session.getAttribute("menu")).setActive(4);
		
		Hashtable supportedmime = MimeTypes.getMimeTypes();
		// The map's values are MIME type strings keyed by extension; the TreeSet sorts them and
		// merges duplicates, so two extensions mapping to one type give a single entry.
		TreeSet sort = new TreeSet(supportedmime.values());
		Iterator iterator = sort.iterator();

		req.setAttribute("type", type);
		String title = cache.getString(locale, type);
		req.setAttribute("iterator", iterator);
		req.setAttribute("title", title);
		return new Forward("/jsp/old_menuedit_resources.jsp");
	}
}
