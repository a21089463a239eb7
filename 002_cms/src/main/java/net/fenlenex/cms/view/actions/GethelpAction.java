/*
 * Chooses a help page for the current admin screen. The help section comes from the "name"
 * parameter. The sub-screen comes from the "link" parameter or, when that is absent or empty, from
 * the session's "submenu" attribute, which other actions such as GrouprightsAction set. For known
 * section names it first marks a submenu entry on the session's MainMenuBean. It then walks a
 * fixed chain of name/submenu pairs and forwards to the first matching JSP; anything unmatched
 * ends on the help error page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class GethelpAction extends Action
{
 public GethelpAction()
 {
 }

 public Forward perform(HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response)
		throws IOException, ServletException {
  
  HttpSession session = request.getSession();
  String name = request.getParameter("name");
  String link = request.getParameter("link");
  String submenu;
  // An empty link counts as absent, so a request with link= falls back to the session value, while
  // a non-empty link wins even when the session holds a different submenu.
  if(link != null && !link.equals(""))submenu = link;
  else submenu = (String)session.getAttribute("submenu");
  
  // Without both values no lookup is tried: the menu is left unchanged and the request goes
  // straight to helperror.jsp.
  if (name != null && submenu != null)
  {
   MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
   // The submenu index is set from the name alone, before the submenu is checked, so it changes
   // even when the pair later finds no page; a name outside these six leaves the menu as it was.
   if(name.equals("administration"))menu.setActiveSubmenu(2);
   if(name.equals("messages"))menu.setActiveSubmenu(3);
   if(name.equals("site"))menu.setActiveSubmenu(9);
   if(name.equals("users"))menu.setActiveSubmenu(3);
   if(name.equals("resources"))menu.setActiveSubmenu(1);
   if(name.equals("profile"))menu.setActiveSubmenu(1);
   
   // Matching is exact and case-sensitive, and the first true test returns. Example: name=site, no
   // link and session submenu "pages" sets submenu 9 and returns helpsitepages.jsp.
   if(name.equals("messages") && submenu.equals("inbox"))
    return new Forward("/jsp/help/helpmessagesinbox.jsp");
   if(name.equals("messages") && submenu.equals("outbox"))
    return new Forward("/jsp/help/helpmessagesoutbox.jsp");
   if(name.equals("messages") && submenu.equals("createMessage"))
    return new Forward("/jsp/help/helpmessagescreatemess.jsp");

   if(name.equals("site") && submenu.equals("edit"))
		    return new Forward("/jsp/help/helpsiteedit.jsp");
   if(name.equals("site") && submenu.equals("tempattr"))
		    return new Forward("/jsp/help/helpsitetempattr.jsp");
   if(name.equals("site") && submenu.equals("sitetree"))
		    return new Forward("/jsp/help/helpsitetree.jsp");
   if(name.equals("site") && submenu.equals("newpage"))
		    return new Forward("/jsp/help/helpsitenewpage.jsp");
   if(name.equals("site") && submenu.equals("pages"))
		    return new Forward("/jsp/help/helpsitepages.jsp");
   if(name.equals("site") && submenu.equals("sections"))
		    return new Forward("/jsp/help/helpsitesections.jsp");
   if(name.equals("site") && submenu.equals("templates"))
		    return new Forward("/jsp/help/helpsitetemplates.jsp"); 
   if(name.equals("site") && submenu.equals("modules"))
		    return new Forward("/jsp/help/helpsitemodules.jsp"); 
   if(name.equals("site") && submenu.equals("export"))
		    return new Forward("/jsp/help/helpsiteexport.jsp"); 
   if(name.equals("site") && submenu.equals("search"))
		    return new Forward("/jsp/help/helpsitesearch.jsp"); 
   if(name.equals("site") && submenu.equals("copymove"))
			    return new Forward("/jsp/help/helpsitecopymove.jsp");   
   if(name.equals("site") && submenu.equals("pageattrib"))
    return new Forward("/jsp/help/helpsiteattrpage.jsp");   
   if(name.equals("site") && submenu.equals("vcs"))
    return new Forward("/jsp/help/helpversionctrl.jsp");
   if(name.equals("site") && submenu.equals("createlink"))
    return new Forward("/jsp/help/helpsitelink.jsp");
   if(name.equals("site") && submenu.equals("permission"))
    return new Forward("/jsp/help/helpsitepermission.jsp");
   if(name.equals("site") && submenu.equals("createsection"))
    return new Forward("/jsp/help/helpsiteattrsection.jsp");
   // Some submenus share one page: createsection and sectionattr here, and below newuser and
   // edituser, and userright and groupright.
   if(name.equals("site") && submenu.equals("sectionattr"))
    return new Forward("/jsp/help/helpsiteattrsection.jsp");
   if(name.equals("site") && submenu.equals("newtemplate"))
    return new Forward("/jsp/help/helpsiteattrtemplate.jsp");
   if(name.equals("site") && submenu.equals("attrmenu"))
    return new Forward("/jsp/help/helpsiteattrmenu.jsp");

   if(name.equals("users") && submenu.equals("groups"))
    return new Forward("/jsp/help/helpusersgroups.jsp");
   if(name.equals("users") && submenu.equals("users"))
    return new Forward("/jsp/help/helpusersusers.jsp");
   if(name.equals("users") && submenu.equals("membership"))
    return new Forward("/jsp/help/helpusersmembership.jsp");
   if(name.equals("users") && submenu.equals("newuser"))
    return new Forward("/jsp/help/helpusersaddedit.jsp");
   if(name.equals("users") && submenu.equals("edituser"))
    return new Forward("/jsp/help/helpusersaddedit.jsp");

   if(name.equals("users") && submenu.equals("userright"))
    return new Forward("/jsp/help/helpusersrights.jsp");
   if(name.equals("users") && submenu.equals("attrgroup"))
    return new Forward("/jsp/help/helpusersattrgroup.jsp");
   if(name.equals("users") && submenu.equals("groupright"))
    return new Forward("/jsp/help/helpusersrights.jsp");
   if(name.equals("users") && submenu.equals("adduserstogroup"))
			    return new Forward("/jsp/help/helpusersaddusertogroup.jsp");
   if(name.equals("users") && submenu.equals("roles"))
    return new Forward("/jsp/help/helpusersroles.jsp");

   // This resources test has to stay above the general one on the next line, which accepts any
   // submenu and would otherwise shadow it.
   if(name.equals("resources") && submenu.equals("resourcesattr"))
    return new Forward("/jsp/help/helpresourcesattr.jsp");
   
   if(name.equals("resources"))
    return new Forward("/jsp/help/helpresources.jsp");
   // Like resources, profile ignores the submenu value, while administration below only has a page
   // for "statistic".
   if(name.equals("profile"))
    return new Forward("/jsp/help/helpprofile.jsp");
   if(name.equals("administration") && submenu.equals("statistic"))
    return new Forward("/jsp/help/helpadminstatistic.jsp");

  }
  // Reached for a missing name or submenu and for any pair not listed above, for example
  // name=administration with submenu "users".
  return new Forward("/jsp/help/helperror.jsp");
 }
}
