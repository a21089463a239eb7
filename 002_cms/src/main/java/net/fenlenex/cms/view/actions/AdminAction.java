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
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
* Отправляет на страницу перечня сайтов или статистики сайта, в зависимости от прав пользователя
*
*/
public class AdminAction extends Action {

    /** Объект сервиса безопасности */
  private Engine permissionService = Engine.getInstance();
  
  /** (inheritDoc) */
  public Forward perform ( 
                         HttpServlet servlet,
                         HttpServletRequest request,
                         HttpServletResponse response
                       ) throws IOException, ServletException {

    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    MainMenuBean mainMenu = (MainMenuBean) session.getAttribute("menu");
    // Menu item 0 is marked active, and the "menu" session attribute must be set.
    mainMenu.setActive(0);
    long right = user.getPermission().getState();
    
    // Only a rights value of exactly 1 leads to the site list. Any other value, including 0, leads
    // to statistics.
    if (right != 1) {
      return new Forward("/jsp/statistics.do");  
    } else {
      return new Forward("/jsp/sites.do");
    }
  }

  /** Проверяет права пользователя на доступ к администрированию
   * @param user Пользователь - владелец сессии
   * @return true, если у пользователя есть нужные права, и false в противном
   * случае или при ошибке проверки
   */
  public boolean checkPermission(User user) {
    user.getPermission();
    
    try {
      // Any exception from the check counts as no permission, so this method does not pass errors
      // from hasPermission on to its caller.
      return permissionService.hasAnyPermission(user, 41943169L);
    } catch (Exception e) {
      return false;
    }
  }

}
