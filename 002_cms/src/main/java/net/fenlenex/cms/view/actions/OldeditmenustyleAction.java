/*
 * Builds the menu style editing page in one of three ways. A "delete" parameter refreshes the
 * sites whose ids are listed in "selected", then shows the first stored style. An "image" or
 * "cancelimage" parameter returns from picking an image; with "image", the resource id "rid" is
 * put on the editing menu's style as its sub-menu or top-bar image, according to the session's
 * "iconfor". Otherwise the style comes from the settings form when "sid" is absent or zero, or is
 * loaded by that id. Apart from a database error while getting the style, each path passes the
 * style, the style list and its two image names to old_menuedit_style.jsp.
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
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * обработка данных, сгенерированных скриптом страницы <em>menuedit_style.jsp</em>
 * 
 */
public class OldeditmenustyleAction extends Action {
	
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		HttpSession session = req.getSession();
		Engine logic = Engine.getInstance();
		BundleCache cache = new BundleCache();
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();
		SimpleMenu menu = (SimpleMenu)session.getAttribute("editingmenu");
		
		String sid_str = req.getParameter("sid");
		long current_style_id = 0;
		String err = "";
		
		// If present, "sid" must be numeric; when it is absent the id stays 0, which selects the
		// settings-form path.
		if (sid_str != null) {
			current_style_id = Long.parseLong(sid_str);
		}
		
		String image = "";
		
		if ((image = req.getParameter("delete")) != null) {
			try {
				String[] selected = req.getParameterValues("selected");
				
				if (selected != null) {
					// A non-numeric id is logged and the loop continues; a DatabaseException stops
					// the loop and leaves a hint, but the page is still rendered.
					for (int i = 0; i < selected.length; i++) {						
						try {
							logic.refreshSite(Long.parseLong(selected[i]));
						} catch (NumberFormatException e) {
							Log2.logError(this.getClass(), e);
						}
					}
				}
			} catch (DatabaseException dex) {
				session.setAttribute("hint", new ErrorBoxBean(cache.getString(new Locale(user.getLanguage(), ""), "errorbox.warning_title"),
					cache.getString(new Locale(user.getLanguage(), ""), "errors.databaseexception")));
			}
			Style style;
			
			try {
				req.setAttribute("styles", logic.getStyles(user.getSiteId()));
				// With no stored styles, the index 0 access throws; the catch then supplies an
				// empty list and a new Style.
				style = logic.getStyles(user.getSiteId())[0];
			} catch (Exception ex) {
				req.setAttribute("styles", new Style[0]);
				style = new Style();
			}
			
			req.setAttribute("style", style);
			// In this branch "sid_string" is the id of the first style, not the request's "sid".
			req.setAttribute("sid_string", ""+style.getId());
			
			if (menu == null)
				menu = new SimpleMenu();
			
			req.setAttribute("menuID", new Long(menu.getId()));
			String subimage = "";
			String topimage = "";
			
			try {
				
				// The image fields hold resource ids as strings, and an empty string means no
				// image; a non-numeric id or a failed lookup leaves the name empty.
				if (!style.getSubMenuImage().equals(""))
					subimage = logic.getResource(Long.parseLong(style.getSubMenuImage()), user.getSiteId()).getName();
				
				if (!style.getTopBarImage().equals(""))
					topimage = logic.getResource(Long.parseLong(style.getTopBarImage()), user.getSiteId()).getName();
				
			} catch (NumberFormatException nfe) {
				// не делаем ничего
			} catch (Exception ex) {
				
			}
			
			req.setAttribute("subimage", subimage);
			req.setAttribute("topimage", topimage);
			return new Forward("/jsp/old_menuedit_style.jsp");
		}
		req.setAttribute("sid_string", ""+current_style_id);
		
		if (menu == null)
			menu = new SimpleMenu();
		
		menu.setSiteID(user.getSiteId());
		Style style;
		
		if ((req.getParameter("image") != null) || (req.getParameter("cancelimage") != null)) {
			String id;
			
			// When both parameters are present, "cancelimage" wins and the style is left
			// unchanged.
			if (req.getParameter("cancelimage") == null) {
				id = req.getParameter("rid");
				// The style is changed in place on the menu from the session, so the change stays
				// in the session without storing the menu again; a menu created above because none
				// was in the session is not stored.
				style = menu.getStyle();
				String ifor = (String)session.getAttribute("iconfor");
				
				// Only "menuedit_submenu" selects the sub-menu image; any other value, including
				// null, sets the top-bar image.
				if ((ifor != null) && ifor.equals("menuedit_submenu"))
					style.setSubMenuImage(id);
				else
					style.setTopBarImage(id);
			} else {
				style = menu.getStyle();
			}
		} else {
			EntityFormHandler formhandler = new EntityFormHandler();
			BundleCache cch = new BundleCache();
			
			// стиль берётся из формы настроек меню или из базы по идентификатору
			try {
				// A zero id takes the style from the settings form applied to the menu; otherwise
				// the style is loaded by id and is not attached to the menu.
				if (current_style_id == 0) {
					formhandler.updateMenuSettings(req, menu, locale);
					style = menu.getStyle();
				} else {
					style = logic.getStyle(current_style_id, user.getSiteId());
				}				
			} catch (DatabaseException dex) {
				session.setAttribute("hint", new ErrorBoxBean(cache.getString(new Locale(user.getLanguage(), ""), "errorbox.warning_title"),
					cache.getString(new Locale(user.getLanguage(), ""), "errors.databaseexception")));
				return new Forward(session.getAttribute("returnaction").toString());			
			}
		}
		
		req.setAttribute("style", style);
		req.setAttribute("menuID", new Long(menu.getId()));
		req.setAttribute("sid_string", ""+current_style_id);
		String subimage = "";
		String topimage = "";
		
		// Any failure here, including getStyles, leaves both names empty and may leave "styles"
		// unset.
		try {
			req.setAttribute("styles", Engine.getInstance().getStyles(user.getSiteId()));
			
			if (!style.getSubMenuImage().equals(""))
				subimage = logic.getResource(Long.parseLong(style.getSubMenuImage()), user.getSiteId()).getName();
			
			if (!style.getTopBarImage().equals(""))
				topimage = logic.getResource(Long.parseLong(style.getTopBarImage()), user.getSiteId()).getName();
		} catch (Exception ex) {
			// не делаем ничего
		}
		
		req.setAttribute("subimage", subimage);
		req.setAttribute("topimage", topimage);
		return new Forward("/jsp/old_menuedit_style.jsp");
	}
}
