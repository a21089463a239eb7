/*
 * Prepares the menu source editing page. It takes the menu under "editingmenu" (or a new one),
 * sets its site, applies the settings form to it and stores it back. It then stores a clone of the
 * menu, with its own copy of the source vector, under "sourcemenu", so that
 * OldeditmenuselectAction reorders that copy rather than the editing menu's list. Finally it sets
 * the style list, the tree bean and the iframe return path for the page.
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

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/** 
 * Класс обработки запроса к странице <em>menuedit_source.jsp</em>
 *
 */
public class OldeditmenusourceAction extends Action {
	/**
	 * These are instance fields, so one engine reference and one bundle cache serve every request
	 * handled by this action object.
	 */
	Engine   logic = Engine.getInstance();
	BundleCache cache = new BundleCache();
	
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		HttpSession session = req.getSession();
		
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();
		
		SimpleMenu oldmenu = (SimpleMenu)session.getAttribute("editingmenu");
		
		// Without a menu in the session, editing starts from a fresh SimpleMenu.
		if (oldmenu == null)
			oldmenu = new SimpleMenu();
		
		oldmenu.setSiteID(user.getSiteId());
		EntityFormHandler formhandler = new EntityFormHandler();
		
		try {
			// A database error here aborts before any session attribute is changed.
			formhandler.updateMenuSettings(req, oldmenu, locale);
		} catch (DatabaseException dex) {
			String title = cache.getString(locale, "errorbox.warning_title");
			String message = cache.getString(locale, "errors.databaseexception");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		try {
			// A failure to read the styles is only logged, and the page then renders without a
			// "styles" attribute.
			req.setAttribute("styles", Engine.getInstance().getStyles(user.getSiteId()));
		} catch (DatabaseException dex) {
			Log2.logError(this.getClass(), dex);
		}
		
		session.setAttribute("editingmenu", oldmenu);
		SimpleMenu newmenu = (SimpleMenu)oldmenu.clone(); // копия меню с собственным вектором источников
		// The vector is cloned explicitly and set on the copy so that the two menus hold separate
		// lists; Vector.clone is shallow, so both lists still refer to the same item objects.
		Vector source = (Vector)oldmenu.getSource().clone();
		newmenu.setSource(source); 
		session.setAttribute("sourcemenu", newmenu);

		session.setAttribute("tree", new TreeBean("simplemenuActions", 1, TreeBean.RSMASK_EMPTY));
		session.setAttribute("iframereturn", "/jsp/oldeditmenudatalist.do");
		return new Forward("/jsp/old_menuedit_source.jsp");
	}
}
