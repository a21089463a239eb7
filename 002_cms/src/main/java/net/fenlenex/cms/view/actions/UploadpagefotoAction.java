/*
 * Replaces or removes the image attached to a page from a multipart form, then saves the page. The
 * page comes from the session's "epage" attribute or from Engine by the "pid" parameter.
 * Engine.readContent fills an image Resource from the request and returns a reader, whose other
 * form fields EntityFormHandler.updatePage applies afterwards. The edited page is put back under
 * "epage", and the caught exceptions leave a hint and return to the session's "returnaction" path.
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class UploadpagefotoAction extends Action
{
    public UploadpagefotoAction() {
    }


    /**
     * Synchronized on the action instance; needs a User in the session under "user".
     */
    public synchronized Forward
    perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response
    )
    throws IOException, ServletException
    {
        Engine engine                   = Engine.getInstance();
        EntityFormHandler handler       = new EntityFormHandler();
        BundleCache bc                  = new BundleCache();
        HttpSession session             = request.getSession();
        User user                       = (User) session.getAttribute( "user" );
        Locale locale                   = user.getLocale();
        Page page                       = null;
        Resource imageResource          = null;

        try {
            Site site = engine.getSite( user.getSiteId() );
            // A pid of 0 means the page being edited lives only in the session. A missing or
            // non-numeric pid makes new Long throw NumberFormatException, which none of the
            // catches below handles.
            long pid = new Long(request.getParameter( "pid" ));
            if (pid == 0) {
                page = (Page)session.getAttribute( "epage" );
            } else {
                page = engine.getPage( pid, site.getId(), site.getLanguage() );
            }

            // A failed lookup of the current image is only logged, so a page without an image
            // still gets a fresh Resource.
            try {
                imageResource = engine.getResource( page.getImageId(), user.getSiteId() );
            } catch (Exception e) {
                Log2.logError( this.getClass(), e );
            }

            if (imageResource == null) {
                imageResource = new Resource();
            }
            // Marked as a system resource before readContent fills in the name, content and the
            // rest of the upload.
            imageResource.setSystem( true );
            FileUploadReader fur = engine.readContent(request, imageResource);

            // A null name is taken as no file in the form, so the stored image is deleted and the
            // page's image id becomes 0.
            if (imageResource.getName() == null) {
                engine.deleteResource( imageResource.getId(), user.getSiteId(), session.getId() );
                page.setImageId( 0 );
            } else {
                // Non-image content stops here before anything is deleted; with pid 0 the return
                // path also carries pid=0.
                if (!Engine.isImage( imageResource.getContent() )) {
                    session.setAttribute(
                        "hint",
                        new ErrorBoxBean(
                            bc.getString( locale, "errorbox.warning_title" ),
                            bc.getString( locale, "errors.notgiforjpeg" )
                        )
                    );
                    return new Forward("/jsp/editpageattr.do?pid="+pid);
                }
                // The old image is unlocked for this session and then deleted, with any deletion
                // error ignored. When the Resource was loaded from that same id, the stored record
                // is deleted before this object is saved again.
                engine.unlock(
                    page.getImageId(),
                    session.getId()
                );
                try {
                    engine.deleteResource(
                        page.getImageId(), user.getSiteId(), session
                        .getId()
                    );
                } catch (Exception e) {}
                // The type is set to image/jpeg for any content Engine.isImage accepted.
                imageResource.setType( "image/jpeg" );
                engine.saveResource(imageResource, user.getSiteId());
                page.setImageId( imageResource.getId() );
            }

            // The page is saved with its new image id first, and only then are the other form
            // fields applied through the reader from readContent.
            engine.updateData(page, user.getSiteId(), user.getId(), session.getId());
            handler.updatePage(fur, page, user, session.getId());
            session.setAttribute("epage", page);
        } catch (DuplicateNameException duplicateException) {
            BundleCache bundleCache = new BundleCache();

            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bundleCache.getString(
                        locale, "errorbox.warning_title"
                    ),
                    bundleCache.getString(
                        locale, "errors.existresourcename"
                    )
                )
            );
            return new Forward(session.getAttribute( "returnaction" ).toString());
        } catch (ResourceStoreException e) {
            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bc.getString(locale, "errorbox.warning_title"),
                    bc.getString(locale, "errors.logicexception")
                )
            );
            return new Forward(session.getAttribute( "returnaction" ).toString());
        } catch (CacheException e) {
            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bc.getString(locale, "errorbox.warning_title"),
                    bc.getString(locale, "errors.entitynotfoundexception")
                )
            );
            return new Forward(session.getAttribute( "returnaction" ).toString());
        } catch (IOException | DatabaseException e) {
            // Only this branch logs the exception; the others just set a hint.
            Log2.logError( this.getClass(), e );
            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bc.getString(locale, "errorbox.warning_title"),
                    bc.getString(locale, "errors.logicexception")
                )
            );
            return new Forward(session.getAttribute( "returnaction" ).toString());
        }

        // Success returns to the attribute page with the page id and its image id, which is 0 when
        // the image was removed.
        return new Forward(
            "/jsp/editpageattr.do" +
                "?pid=" + page.getId() +
                "&imageId=" + page.getImageId()
        );
    }
}
