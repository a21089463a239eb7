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
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/*
* <p>Title: jSections Action class</p>
* <p>Description: Action servicing File Sections</p>
*/
public class SectionsAction extends Action{

  Engine contentService = Engine.getInstance();

  public Forward perform(HttpServlet servlet,HttpServletRequest request,
                 HttpServletResponse response)
                  throws IOException, ServletException {


    // Retrieve various session objects we will need
    HttpSession session = request.getSession();

    User user = (User)session.getAttribute("user");
    // A fresh tree bean on every visit resets the tree state.
    session.setAttribute("tree", new TreeBean("siteActions", 1,
                         TreeBean.RSMASK_EMPTY));
    session.setAttribute("returnaction", "/jsp/sections.do");
    session.setAttribute("cancelaction", "/jsp/sections.do");
    session.setAttribute("iframereturn", "/jsp/datalist.do?datatype=1");

    // Save main type of data the tree holds, and name of the action to return to
    session.setAttribute("datatype", new Integer(1));
    session.setAttribute("submenu", "sections");
    // Clears the previously edited section so it is not reused from this page.
    session.removeAttribute("esection");

    // Set main menu state to show Sections sub menu is open
    MainMenuBean mainMenu = (MainMenuBean)session.getAttribute("menu");
    // Opens the Sections submenu in the main menu.
    mainMenu.setActiveSubmenu(5);


    return new Forward("/jsp/sections.jsp");
  }

  /**
   * Any exception from the check denies access.
   */
  public boolean checkPermission(User user){
   user.getPermission();
   try{
     if(this.contentService.hasAnyPermission(user, 4L)){
       return true;
     }else
       return false;
   }catch(Exception e){
     return false;
   }
 }

}
