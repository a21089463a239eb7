/*
 * Saves the advanced options for the user held in the session "editinguser" from a multipart form.
 * It first loads or creates that user's photo resource and lets the engine read the uploaded file
 * into it, storing it as a new or updated system resource when content is present. The remaining
 * form fields are then applied through EntityFormHandler with the same upload reader. If that
 * returns a message, the main options page is rebuilt with the role lists the current user may
 * assign; otherwise the advanced options page is shown.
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
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.RoleL10n;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class UseradvancedoptionsAction extends Action {
  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    Engine contentManager = Engine.getInstance();
    net.fenlenex.cms.view.support.EntityFormHandler edfh = new EntityFormHandler();
    HttpSession session = request.getSession();
    User eUser = (User)session.getAttribute("editinguser");
    User currentUser = (User)session.getAttribute("user");
    Locale locale = currentUser.getLocale();
    BundleCache bundle = new BundleCache();

    String msg = null;
    try {
      // When the user has no stored photo a fresh Resource is used, and its id of 0 later selects
      // the save path instead of the update path.
      Resource userPhoto = contentManager.getResource(eUser.getPhotoId(), eUser.getSiteId());
      if (userPhoto==null){
        userPhoto = new Resource();
      }
      // The previous content is kept so it can be put back when the request carries no new file.
      byte[] photoTmpbody = userPhoto.getContent();
      // readContent fills the photo from the request and returns the reader that
      // updateUserFromParams later uses for the other form fields.
      FileUploadReader fur = contentManager.readContent(request, userPhoto);
      if (userPhoto.getContent()!=null){
        userPhoto.setSystem(true);
        // A new photo is saved and gets an id. An existing one is locked for this session, removed
        // from the session "userlistener" list (which must be present) and then updated.
        if (userPhoto.getId()==0){
          userPhoto= contentManager.saveResource(userPhoto, eUser.getSiteId());
        } else {
          contentManager.lockEntity(userPhoto, session.getId());
          ActiveSessionListener asl = (ActiveSessionListener)session.getAttribute("userlistener");
          asl.getList().remove(new Long(userPhoto.getId()));
          contentManager.updateResource(userPhoto, eUser.getSiteId(),
              eUser.getId(), session.getId());
        }
        // Points the edited user at the stored photo; the user record itself is changed only
        // through the session copy below.
        eUser.setPhotoId(userPhoto.getId());

      } else {
        userPhoto.setContent(photoTmpbody);
      }

      // Returns null when the fields were applied; a non-null message is an error to show. The
      // session copy is replaced in both cases.
      msg = edfh.updateUserFromParams(fur,eUser,currentUser);
      session.setAttribute("editinguser", eUser);

      if (msg != null){
        request.setAttribute("errormsg", new ErrorMsgBean( msg));
        // Rebuilds the role ids and their localized names in parallel arrays, as the main options
        // page expects, with the edited user's current role.
        int [] availableroles = contentManager.getPrivileges(currentUser.getId());
        request.setAttribute("availableroles", availableroles);
        RoleL10n rl10n = new RoleL10n(new Locale(currentUser.getLanguage(),""));
        String [] arolesToView = new String[availableroles.length];
        for (int i = 0; i < arolesToView.length; i++) {
          arolesToView[i] = rl10n.idToRole(availableroles[i]);
        }
        request.setAttribute("aroledesc", arolesToView);
        request.setAttribute("eurole", new Integer(eUser.getPermission().getState()));
        request.setAttribute("heading", bundle.getString(locale, "navigation.userattrmain"));
        return new Forward("/jsp/usermainoptions.jsp");
      }
    } catch (DatabaseException e) {
      return new ErrorForward(request, bundle.getString(locale, "errors.databaseexception"));

    } catch (DuplicateNameException e) {
      String title = bundle.getString(locale, "errorbox.warning_title");
      String message = bundle.getString(locale, "errors.existresourcename");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward(session.getAttribute("returnaction").toString());
    } catch (CacheException e) {
      // This handler builds its locale from the edited user's language, while the others use the
      // current user's locale.
      String title = bundle.getString(new Locale(eUser.getLanguage(),""), "errorbox.warning_title");
      String message = bundle.getString(new Locale(eUser.getLanguage(),""), "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward(session.getAttribute("returnaction").toString());
    } catch (ResourceStoreException e) {
      Log2.logError(this.getClass(), e);
      String title = bundle.getString(locale, "errorbox.warning_title");
      String message = bundle.getString(locale, "errors.logicexception");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward(session.getAttribute("returnaction").toString());
    }
    request.setAttribute("heading", bundle.getString(locale, "navigation.userattradvanced"));
    return new Forward("/jsp/useradvancedoptions.jsp");
  }
}
