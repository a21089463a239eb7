/*
 * Entry point of the user administration section. perform first discards any user left in the
 * session by an edit. For a never-saved draft (id 0), that means deleting its uploaded photo; a
 * stored user is evicted from the entity cache instead. It then sets the menu highlight, the
 * return, cancel and frame-reload paths that other actions read, and the default filter and sorter
 * beans, which are created once per session. checkPermission grants access when the Engine reports
 * any permission for owner id 753666, the id UserrightsAction files under its users group.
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
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.RoleL10n;

public class UsersAction extends Action
{
  /**
   * Both fields live on the action instance and are shared by every request it serves; neither
   * holds per-request data.
   */
  Engine contentLogic = Engine.getInstance();
  BundleCache bundleCache = new BundleCache();

  public Forward perform(HttpServlet pServlet,
                         HttpServletRequest pRequest,
                         HttpServletResponse pResponse)
                  throws IOException,
                         ServletException
  {
    HttpSession session = pRequest.getSession();
    User euser = null, user;
    Locale locale;
    
    // The instanceof test also covers a missing attribute, because null is never an instance, so
    // euser stays null.
    if(session.getAttribute("editinguser") instanceof User)
      euser = (User)session.getAttribute("editinguser");
    user = (User)session.getAttribute("user");
    locale = user.getLocale();
    
    // An id of 0 marks a user that was never saved. Only then is its photo removed, and only if a
    // photo id is set; the deletion is tied to the current session id.
    if (euser != null && euser.getId() == 0)
    {
      try
      {
        if (euser.getPhotoId() != 0)
          contentLogic.deleteResource(euser.getPhotoId(), euser.getSiteId(), session.getId());
      }
      catch(DatabaseException ex1)
      {
        // A database failure goes straight to the error page, and the draft user is left in the
        // session.
        String msg = bundleCache.getString(locale, "errors.databaseexception");
        return new ErrorForward(pRequest, msg);
      }
      catch(ResourceStoreException ex2)
      {
        // A resource store failure is logged and shown as a hint. The draft stays in the session,
        // and the user returns to the previous "returnaction".
        Log2.logError(getClass(), ex2);
        String title = bundleCache.getString(locale, "errorbox.warning_title");
        String msg = bundleCache.getString(locale, "errors.logicexception");
        ErrorBoxBean eb = new ErrorBoxBean(title, msg);
        session.setAttribute("hint", eb);
        String path = session.getAttribute("returnaction").toString();
        return new Forward(path);
      }
    } 
    
    // Reached only when the photo removal succeeded or was not needed; after a failure the draft
    // stays in the session. A stored user's unsaved changes are dropped from the cache as well.
    if (euser != null && euser.getId() != 0)
      EntityCache.removeEntity(euser.getId());
    session.removeAttribute("editinguser");

    pRequest.setAttribute("rolelist", new RoleL10n(locale).getRoles());

    MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
    // The session must already hold a MainMenuBean; indices 3 and 2 select the highlighted main
    // entry and submenu entry.
    menu.setActive(3);
    menu.setActiveSubmenu(2);

    // Later actions go back to these paths after errors, cancel or frame reloads.
    session.setAttribute("returnaction", "/jsp/users.do");
    session.setAttribute("cancelaction", "/jsp/users.do");
    session.setAttribute("iframereturn", "/jsp/userslist.do");

    session.setAttribute("submenu", "users");

    // Filter and sorter are created only when absent, so a user's choices survive later visits in
    // the same session; UserslistAction reads both beans.
    if (session.getAttribute("userfilter") == null)
      session.setAttribute("userfilter", new UserFilterBean());

    if (session.getAttribute("usersorter") == null)
      session.setAttribute("usersorter", new SortBean());

    // isSysAdmin is true only for permission state 1, the same test UserslistAction uses to choose
    // findUsersOfType over the other queries.
    pRequest.setAttribute("isSysAdmin", new Boolean(user.getPermission().getState() == 1));

    return new Forward("/jsp/users.jsp");
  }

  /**
   * Any exception from the Engine is treated as no access, so the check answers false instead of
   * propagating the error.
   */
  public boolean checkPermission(User pUser)
  {
    pUser.getPermission();

    try
    {
      return contentLogic.hasAnyPermission(pUser, 753666L);
    }
    catch(Exception ex)
    {
      return false;
    }
  }
}
