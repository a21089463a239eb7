/*
 * Handles a resource upload in two modes: when the "update" parameter is present it replaces an
 * existing resource's content with the raw request body; otherwise it reads a new resource from
 * the request and checks the user's permission on the parent entity. New files are then refused by
 * blocked extension or by the TextUtils check, given a MIME type from their extension, saved, and
 * announced through queued module and logger events. Errors store an ErrorBoxBean under the
 * session "hint" key and forward either to the upload dialog (when "loadresourcefromeditor" is
 * present) or to the URL held in the session "returnaction" attribute. The session must hold a
 * "user" attribute, and perform is synchronized on the action instance, so uploads through one
 * instance run one after another.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.RequestViewHelper;

/**
 * <p>Upload a resource to database.</p>
 */
public class UploadresourceAction extends Action  {
  /**
   * Instance fields are shared by every call; bundleCache serves the IOException, CacheException
   * and DatabaseException handlers, while the other branches build their own BundleCache.
   */
  Engine contentManager = Engine.getInstance();
  BundleCache bundleCache = new BundleCache();

  public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    HttpSession session = request.getSession();
    User user = (User)session.getAttribute("user");
    Locale locale = user.getLocale();

    // Parsed outside the try block, so a missing or non-numeric "id" throws NumberFormatException
    // out of perform instead of reaching the handlers below.
    long parentId = new Long(request.getParameter("id")).longValue();
    long resourceId = 0;
    try {
      // The update path takes "resid" and the request body directly and skips the permission,
      // extension and filename checks. It stores the attribute-edit page as "returnaction" so that
      // later error forwards come back to it.
      if (request.getParameter("update")!=null){
        resourceId = new Long(request.getParameter("resid")).longValue();
        InputStream body = RequestViewHelper.readRequestBody(request);
        contentManager.replaceResourceContent(resourceId, body, user.getId());
        session.setAttribute("returnaction","/jsp/editresourceattr.do?rid="+resourceId);
        return new Forward("/jsp/editresourceattr.do?rid="+resourceId);
      }
      // The resource is read from the request before the permission check, so a request that is
      // refused still has its upload parsed.
      Resource resource = contentManager.readResource(request);
      Entity parent = contentManager.getEntity(parentId, user.getSiteId());
      // The parent is cast to Data and tested against a fixed flag value for this user and site;
      // when the test fails, nothing is saved.
      if (!contentManager.hasPermission((net.fenlenex.cms.kernel.Data)parent, user.getId(), 1048576L, user.getSiteId())){
        BundleCache bundle = new BundleCache();
        String title = bundle.getString(locale, "errorbox.warning_title");
        String message = bundle.getString(locale, "errors.not_can_edit");
        session.setAttribute("hint", new ErrorBoxBean( title, message));
        if (request.getParameter("loadresourcefromeditor")!=null) {
          return new Forward("/jsp/dialoguploadresource.jsp");
        } else {
          return new Forward(session.getAttribute("returnaction").toString());
        }
      }
      String file = resource.getFilename();
      resource.setSystem(false);
      // A null or empty filename skips every check and the save, and control falls through to the
      // final forward as if the upload had succeeded.
      if (file != null && !file.equals("")) {
        String ext = "";
        // The extension is the text after the last dot, so "site.tar.gz" gives "gz"; with no dot
        // it stays "" and the type below becomes "unknown".
        if ( file.indexOf('.')!=-1){
          ext = file.substring(file.lastIndexOf(".")+1);
        }
        // Each blocked entry is compared with endsWith on the whole filename, lowercased with
        // Locale.ENGLISH, so an entry "exe" blocks both "setup.EXE" and a name ending in "exe"
        // with no dot. The error message appends the full blocked list.
        for (int i=0;i<FrontOffice.dizabledExtensions.length;i++ ){
          if (file.toLowerCase(Locale.ENGLISH).endsWith(FrontOffice.dizabledExtensions[i].toLowerCase(Locale.ENGLISH))){
            BundleCache bundle = new BundleCache();
            String title = bundle.getString(locale, "errorbox.warning_title");
            String message = bundle.getString(locale, "pageattrpage.errorextension") + Arrays.asList(FrontOffice.dizabledExtensions);
            session.setAttribute("hint", new ErrorBoxBean( title, message));
            if (request.getParameter("loadresourcefromeditor")!=null) {
              return new Forward("/jsp/dialoguploadresource.jsp");
            } else {
              return new Forward(session.getAttribute("returnaction").toString());
            }
          }
        }

        // Runs only after the extension check has passed; a name that the TextUtils check rejects
        // is answered with the "errors.errorlink" hint.
        boolean unsafe = !TextUtils.isSafe(file);
        if (unsafe) {
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.warning_title");
          String message = bundle.getString(locale, "errors.errorlink");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          if (request.getParameter("loadresourcefromeditor")!=null) {
            return new Forward("/jsp/dialoguploadresource.jsp");
          } else {
            return new Forward(session.getAttribute("returnaction").toString());
          }

        }

        // Here the lowercasing uses the user's locale before the MIME map lookup; any extension
        // missing from the map is stored as type "unknown".
        ext = ext.toLowerCase(locale);
        String type = (String)MimeTypes.getMimeTypes().get(ext);
        if(type != null) {
          resource.setType(type);
        } else {
          resource.setType("unknown");
        }
        resource.setParentId(parentId);
        resource.setDate((new Date()).getTime());
        // saveResource returns the stored resource, and its id is what the module event below
        // carries.
        resource = contentManager.saveResource(resource, user.getSiteId());
          Site site = contentManager.getSite(user.getSiteId());
        // The module event takes the servlet context's real path and the site language, so getSite
        // must find the user's site before the event is queued.
        EventLog.queueModuleEvent(81,
                    user.getSiteId(),
                    resource.getId(), user.getId() ,
                    servlet.getServletContext().getRealPath(""),
                    site.getLanguage());
          // The parent is fetched again from the saved parentId, and the logger event (resource
          // name, parent name) is queued only when that parent exists.
          Entity par = contentManager.getEntity(resource.getParentId(), user.getSiteId());
          if (par!=null){
            EventLog.queueLoggerEvent(81, user, new String[]{resource.getName(), par.getName()});
          }
      }
    } catch (DuplicateNameException e) {
      BundleCache bundle = new BundleCache();
      String title = bundle.getString(locale, "errorbox.warning_title");
      String message = bundle.getString(locale, "errors.existresourcename");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      if (request.getParameter("loadresourcefromeditor")!=null) {
        return new Forward("/jsp/dialoguploadresource.jsp");
      } else {
        return new Forward(session.getAttribute("returnaction").toString());
      }

    } catch (IOException e) {
      // An IOException goes to an ErrorForward back to "returnaction" rather than setting a hint;
      // the session must still hold "returnaction".
      return new ErrorForward(request, bundleCache.getString(locale, "errors.ioexception"), session.getAttribute("returnaction").toString());
    } catch (CacheException e) {
      String title = bundleCache.getString(locale, "errorbox.warning_title");
      String message = bundleCache.getString(locale, "errors.entitynotfoundexception");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      if (request.getParameter("loadresourcefromeditor")!=null) {
        return new Forward("/jsp/dialoguploadresource.jsp");
      } else {
        return new Forward(session.getAttribute("returnaction").toString());
      }

    } catch (DatabaseException e) {
      String title = bundleCache.getString(locale, "errorbox.warning_title");
      String message = bundleCache.getString(locale, "errors.databaseexception");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      if (request.getParameter("loadresourcefromeditor")!=null) {
        return new Forward("/jsp/dialoguploadresource.jsp");
      } else {
        return new Forward(session.getAttribute("returnaction").toString());
      }

    }catch (ResourceStoreException e) {
      // Unlike the other handlers, this one always forwards to "returnaction", even when the
      // upload came from the editor dialog.
      BundleCache bundle = new BundleCache();
      String title = bundle.getString(locale, "errorbox.warning_title");
      String message = bundle.getString(locale, "errors.logicexception");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward(session.getAttribute("returnaction").toString());
    }
    // Reached after a successful create or a skipped empty filename: the editor dialog is
    // reopened, otherwise the resource list is shown.
    if (request.getParameter("loadresourcefromeditor")!=null) {
      return new Forward("/jsp/dialoguploadresource.jsp");
    } else {
      if (request.getParameter("update")==null){
        return new Forward("/jsp/resources.do");
      } else {
        return new Forward("/jsp/editresourceattr.do?rid="+resourceId);
      }
    }
  } 
}
