package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Shows the guests page. The user must pass the permission check below.
 */
public class GuestsAction extends Action {

  /**
   * The logic manager.
   */
  private Engine logic;

	/**
	* Class constructor.
	*/
  public GuestsAction() {
    super();
    logic = Engine.getInstance();
  }

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    HttpSession session = request.getSession();
    MainMenuBean menu =
        (MainMenuBean) session.getAttribute("menu");
    menu.setActiveSubmenu(4);
    session.setAttribute("submenu", "guests");
    // The filter and sorter are created only when missing. Choices made earlier in the session
    // therefore survive later visits.
    if (session.getAttribute("guestfilter") == null) {
      session.setAttribute("guestfilter", new UserFilterBean());
    }
    if (session.getAttribute("guestsorter") == null) {
      session.setAttribute("guestsorter", new SortBean());
    }
    return new Forward("/jsp/guests.jsp");
  }



  /**
   * This method verify if the given user has the minimum
   * permission required to execute this action.
   * @param usr the user to check.
   * @return if the given user has minimum permissions.
   */
  public boolean checkPermission(User usr) {
    // The returned value is not used; the decision comes from hasPermission.
    usr.getPermission();
    try {
      // Any exception during the check counts as no permission.
      return logic.hasAnyPermission(usr, 128L);
    } catch (Exception e) {
      return false;
    }

  }
}
