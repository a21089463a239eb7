/*
 * Opens the menu module editor or leaves it. "save" and "cancel" drop both session copies of the
 * module being edited and leave, to the save action or the module list. Otherwise the module is a
 * new instance when "mid" is "0", is loaded from the engine for another id, or is taken from the
 * session when "fromedit" is set. It is then stored as both "editingmenu" and "module" before
 * forwarding to the edit page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.menu.MenuMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class MenuAction extends Action {
  public MenuAction() {
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    
    Engine logic = Engine.getInstance();

    BundleCache b = new BundleCache();
    
    User usr = (User)request.getSession().getAttribute("user");
    Locale thisLocale = new Locale(usr.getLanguage(), "");

    HttpSession session = request.getSession();

    // Return back to modules management screen
    if(request.getParameter("save") != null) {
      
      session.removeAttribute("editingmenu");
      session.removeAttribute("editingmenuforcancel");
      
      // The random r value makes each save URL different.
      return new Forward("/jsp/savemoduleconfiguration.do?r=" + Math.random());
    }
    
    if(request.getParameter("cancel") != null) {

      session.removeAttribute("editingmenu");
      session.removeAttribute("editingmenuforcancel");      
      
      return new Forward("/jsp/modules.do");      
    }

    session.setAttribute("submenu", "attrmenu");

    // The old module is removed first, and if no module is found below, the module that is stored
    // is null.
    session.removeAttribute("module");
    
    MenuMain module = null;

    String mid = request.getParameter("mid");
    
    Engine e = Engine.getInstance();

    if(mid != null) {
      try {
        if(mid.equals("0")) {
          module = new MenuMain();
        }
        else if(request.getParameter("fromedit") == null) {
          // The id must parse as a long and the loaded module must be a MenuMain; any exception is
          // logged and module stays null.
          module = (MenuMain)e.getModule(Long.parseLong(mid), usr.getSiteId());
        }
      }
      catch(Exception ex) {
        Log2.logError(getClass(), ex);
      }
    }

    // fromedit overrides mid, so returning from the editor keeps the copy already in the session.
    if(request.getParameter("fromedit") != null) {
      module = (MenuMain)session.getAttribute("editingmenu");
    }
    if(request.getParameter("cancel") != null) {
      module = (MenuMain)session.getAttribute("editingmenuforcancel");
    }

    session.setAttribute("editingmenu", module);

    session.setAttribute("module", module);
    
    return new Forward("/jsp/menuedit.jsp");
  }
}
