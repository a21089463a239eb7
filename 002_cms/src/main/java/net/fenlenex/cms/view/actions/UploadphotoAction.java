/*
 * Uploads, replaces or removes the photo of the user being edited, held in the session under
 * "editinguser", while the User under "user" is the one acting. It first fills request attributes
 * with the acting user's privileges, their localized names and the edited user's permission state.
 * The photo goes through Engine: the current Resource is loaded or created, filled by readContent,
 * checked with isImage and saved. After that the user is updated, the remaining form fields are
 * applied, and the photo id is put in the session.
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
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.RoleL10n;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class UploadphotoAction extends Action
{
    /**
     * Taken once in the constructor and shared by every call on this instance, as is bundleCache.
     */
    Engine service;
    BundleCache bundleCache = new BundleCache();


    public UploadphotoAction()
    {
        service  = Engine.getInstance();
    }

    /**
     * Synchronized on the instance, so calls sharing these fields do not overlap.
     */
    public synchronized Forward perform(
        HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response
    )
    throws IOException, ServletException
    {
        EntityFormHandler handler       = new EntityFormHandler();
        HttpSession session             = request.getSession();
        User user                       = (User) session.getAttribute( "user" );
        Locale locale                   = user.getLocale();
        User editingUser                = (User) session.getAttribute( "editinguser" );
        Resource imageResource          = null;

        try {
            // Role ids and descriptions are built as parallel arrays: aroledesc[i] is the
            // localized name of availableroles[i].
            int[] availableroles = service.getPrivileges( user.getId() );

            request.setAttribute( "availableroles", availableroles );
            RoleL10n l10n = new RoleL10n( locale );

            String[] availableRolesDescripions = new String[ availableroles.length];

            for (int i = 0; i < availableRolesDescripions.length; i++) {
                availableRolesDescripions[i] = l10n.idToRole( availableroles[i] );
            }

            request.setAttribute("aroledesc", availableRolesDescripions);
            // The edited user's permission state is boxed as an Integer. The heading starts empty
            // and is replaced with the localized title only when the upload succeeds.
            request.setAttribute("eurole", new Integer(editingUser.getPermission().getState()) );
            request.setAttribute( "heading", "" );
        } catch (CacheException e) {
            // A CacheException is returned without logging; a DatabaseException is logged first.
            return new ErrorForward(request, e.getMessage());
        } catch (DatabaseException e) {
            Log2.logError( this.getClass(), e );
            return new ErrorForward(request, e.getMessage());
        }

        // An edited user with id 0 or site id 0 is refused before any resource is read or deleted,
        // and goes back to the options page with that uid.
        if (editingUser.getId()==0 || editingUser.getSiteId()==0) {
            String title =
                bundleCache.getString( locale, "errorbox.warning_title" );
            String message =
                bundleCache.getString( locale, "errors.cantuploadphoto_id0" );

            session.setAttribute("hint", new ErrorBoxBean( title, message ));

            return new Forward("/jsp/usermainoptions.do?uid="+editingUser.getId());
        }

        try {
            try {
                // A failed lookup of the current photo is only logged, and a fresh Resource is
                // used instead.
                imageResource = service.getResource( editingUser.getPhotoId(), editingUser.getSiteId() );
            } catch (Exception e) {
                Log2.logError( this.getClass(), e );
            }
            if (imageResource == null) {
                imageResource = new Resource();
            }
            imageResource.setSystem( true );

            FileUploadReader   fur       = service.readContent(request, imageResource);

            // A null name means no file came with the form, so the stored photo is deleted and the
            // photo id is cleared.
            if (imageResource.getName() == null) {
                service.deleteResource( imageResource.getId(), editingUser.getSiteId(), session.getId() );
                editingUser.setPhotoId( 0 );
            } else {
                // Non-image content is refused before the old photo is touched, so the current
                // photo stays.
                if (!Engine.isImage( imageResource.getContent() )) {
                    String title =
                        bundleCache.getString( locale, "errorbox.warning_title" );
                    String message =
                        bundleCache.getString( locale, "errors.notgiforjpeg" );

                    session.setAttribute("hint", new ErrorBoxBean( title, message ));

                    return new Forward("/jsp/usermainoptions.jsp");
                }
                // The old photo is unlocked and deleted, ignoring deletion errors, before the new
                // content is saved as image/jpeg under the edited user's site.
                service.unlock(
                    editingUser.getPhotoId(),
                    session.getId()
                );
                try {
                    service.deleteResource(
                        editingUser.getPhotoId(), editingUser.getSiteId(), session
                        .getId()
                    );
                } catch (Exception e) {}
                imageResource.setType( "image/jpeg" );
                service.saveResource(imageResource, editingUser.getSiteId());
                editingUser.setPhotoId( imageResource.getId() );
            }

            // A validation failure is logged and the form is shown again with a hint.
            try {
                service.updateUser(editingUser, session.getId());
            } catch (ValidationException e) {
                Log2.logError( this.getClass(), e );
                session.setAttribute("hint", new ErrorBoxBean(
                    bundleCache.getString( locale, "errorbox.warning_title" ),
                    bundleCache.getString( locale, "errors.userwithloginexists" ) ));
                return new Forward("/jsp/usermainoptions.jsp");
            }
            // Form fields are applied to the edited user only after updateUser succeeds, using the
            // reader returned by readContent.
            handler.updateUserFromParams(fur, editingUser, user);

            session.setAttribute( "editinguser",  editingUser );
            session.setAttribute( "userphoto",   new Long( editingUser.getPhotoId() ) );

        } catch (DuplicateNameException duplicateException) {
            // This local BundleCache hides the field of the same name and is used the same way.
            BundleCache bundleCache = new BundleCache();

            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.existresourcename")
                )
            );
            return new Forward(session.getAttribute( "returnaction" ).toString());
        } catch (ResourceStoreException e) {
            // Logged and reported as an error.
            Log2.logError( this.getClass(), e );
            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.logicexception")
                )
            );
            return new Forward(session.getAttribute( "returnaction" ).toString());
        } catch (IOException e) {
            // IOException and DatabaseException go through ErrorForward with a localized message
            // and the returnaction path, without logging.
            return new ErrorForward(
                request,
                bundleCache.getString(locale, "errors.ioexception"),
                session.getAttribute( "returnaction" ).toString()
            );
        } catch (DatabaseException e) {
            return new ErrorForward(
                request,
                bundleCache.getString(locale, "errors.databaseexception"),
                session.getAttribute( "returnaction" ).toString()
            );
        }

        // This repeats the session update so that it shows the current photo id.
        session.setAttribute( "userphoto",   new Long( editingUser.getPhotoId() ) );
        // Replaces the empty heading set earlier with the localized title for the main user
        // options.
        request.setAttribute( "heading", bundleCache.getString( locale, "navigation.userattrmain" ));

        return new Forward("/jsp/usermainoptions.jsp");
    }
}
