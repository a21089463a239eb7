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
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Shows the groups page. The user must pass the permission check below.
 */
public class GroupsAction extends Action {

  /**
   * The logic manager.
   */
  private Engine logic;

  /**
   * Class constructor.
   */
  public GroupsAction() {
    super();
    logic = Engine.getInstance();
  }

  /**
   * Process the request and forward to the groups page.
   * @return the forward to the groups page.
   */
  public Forward perform(HttpServlet servlet,
  HttpServletRequest request,
  HttpServletResponse response)
  throws IOException, ServletException {

    HttpSession session = request.getSession();
    // Extract the locale to use from the session.
    User user = (User) session.getAttribute("user");
    Locale locale = new Locale(user.getLanguage(), "");

    long groupId;
    // Extract the group id from parameter.
    String groupStr = request.getParameter("number");
    // An absent "number" parameter selects group 0. A non-numeric value throws
    // NumberFormatException.
    if (groupStr != null) {
      groupId = Long.parseLong(groupStr);
    } else {
      groupId = 0;
    }

    request.setAttribute("activegroup", new Long(groupId));
    // Follow-up actions return here, whether they succeed or are cancelled.
    session.setAttribute("returnaction", "/jsp/groups.do");
    session.setAttribute("cancelaction","/jsp/groups.do");
    // The help action reads this submenu to find the groups help page.
    session.setAttribute("submenu", "groups");
    MainMenuBean menu =
        (MainMenuBean) session.getAttribute("menu");
    menu.setActiveSubmenu(1);
    return new Forward("/jsp/groups.jsp");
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
      return logic.hasAnyPermission(usr, 524288L);
    } catch (Exception e) {
      return false;
    }

  }

}
