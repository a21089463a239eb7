/*
 * Handles the menu source selection form, working on the menu copy stored as "sourcemenu". An "up"
 * parameter means a move request: the items whose indices arrive in "select2" are shifted by one
 * position, and their new indices are stored as "selected" for the page. Otherwise the form
 * handler adds the chosen resources to the menu's sources and returns to the menu form with a
 * message if it reports an error. Only "sourcemenu" is changed here; "editingmenu" is left as it
 * was.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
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
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * обработка формы <em>menuedit_select.jsp</em> для редактируемого меню
 * 
 */
public class OldeditmenuselectAction extends Action {
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		HttpSession session = req.getSession();
		Engine logic = Engine.getInstance();
		EntityFormHandler formhandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();
		// Reset on each request, so only the move branch leaves a non-empty selection.
		session.setAttribute("selected", new Vector());
		
		if (req.getParameter("up") != null) {
			String[] selected1 = req.getParameterValues("select1");
			String[] selected2 = req.getParameterValues("select2"); 
			// A move with nothing selected just redisplays the list unchanged.
			if (selected2 == null)
				return new Forward("/jsp/old_menuedit_select2.jsp");
			ArrayList temp = new ArrayList();
			
			SimpleMenu menu = (SimpleMenu)session.getAttribute("sourcemenu");
			Vector source = menu.getSource();
			
			// Moving takes three passes: copy the selected items, cut them out, then reinsert each
			// one at its shifted index.
			for (int i = 0; i < selected2.length; i++) // отложить выделенные пункты
				temp.add(source.get(Integer.parseInt(selected2[i])));
			
			// Cutting runs from last to first, which keeps the remaining indices valid when
			// "select2" lists them in ascending order.
			for (int i = selected2.length-1; i >= 0; i--) // вырезать пункты
				source.remove(Integer.parseInt(selected2[i]));
			
			for (int i = 0; i < selected2.length; i++) { // переместить пункты по индексам
				int index = Integer.parseInt(selected2[i]);
				
				// "true" moves an item one place toward the end, and any other value moves it one
				// place toward the start. Example: source [A,B,C,D], select2 ["1"], up=true:
				// temp=[B], source becomes [A,C,D], index 2, result [A,C,B,D], selected ["2"].
				if (req.getParameter("up").equals("true"))
					index++;
				else
					index--;
				
				// Clamping keeps insertion in range: moving the first item toward the start gives
				// -1, which becomes 0, so the item stays first; an index past the end becomes
				// size, which appends the item.
				if (index < 0)
					index = 0;
					
				if (index > source.size())
					index = source.size();
					
				source.insertElementAt(temp.get(i), index);
				selected2[i] = ""+index;
			}
			session.setAttribute("selected", CollectionUtils.toVector(selected2));
			return new Forward("/jsp/old_menuedit_select2.jsp");
		}
		
		String errmsg;
		
		try {
			SimpleMenu oldmenu = null;	
			oldmenu = (SimpleMenu)session.getAttribute("sourcemenu");
			
			// получение информации об добавлении выделенных ресурсов в список
			// при обнаружении ошибки форма возвращается вместе с сообщением об ошибке
			if ((errmsg = formhandler.addMenuSources(req, oldmenu, new Locale(user.getLanguage(), ""), user.getSiteId())) != null) {
				req.setAttribute("errormsg", new ErrorMsgBean(errmsg));
				session.setAttribute("sourcemenu", oldmenu);
				return new Forward("/jsp/oldmenu.do?fromedit=true&r="+Math.random());
			}
			
			session.setAttribute("sourcemenu", oldmenu);
		} catch (DatabaseException dex) {
			session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
				cache.getString(locale, "errors.databaseexception")));
			// "returnaction" is used here as the complete forward path.
			return new Forward(session.getAttribute("returnaction").toString());			
		}

		return new Forward("/jsp/old_menuedit_select2.jsp");
	}
}
