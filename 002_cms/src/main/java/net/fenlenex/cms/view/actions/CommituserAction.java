package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.PhotoUploadException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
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

/**
 * Writes changes to editting user in memory and logic,
 * calls the logic to store user in database,
 * and returns Forward name dependency to required views.
 */
public class CommituserAction extends Action {

	
	Engine userLogic = Engine.getInstance();


	/**
	 * Handles the request.
	 * @param servlet a base class for all servlets in the MVC architecture.
	 * @param httpServletRequest the wrapper for the data sent to the servlet from the client.
	 * @param httpServletResponse assists the servlet in sending a response to the client.
	 * @throws java.io.IOException if an input or output error is detected when the servlet handles the
	 *         request.
	 * @throws javax.servlet.ServletException if the request could not be handled.
	 */
	public synchronized Forward perform(HttpServlet servlet,
									HttpServletRequest httpServletRequest,
									HttpServletResponse httpServletResponse)
										throws IOException, ServletException {
		BundleCache bundleCache = new BundleCache();
		EntityFormHandler ufParams = new EntityFormHandler();
		HttpSession session = httpServletRequest.getSession();		
		User editingUser = (User) session.getAttribute("editinguser");		
		String mark = httpServletRequest.getParameter("mark");
		User user = (User) session.getAttribute("user");		
		Locale locale = user.getLocale();
		String errMsg = null;

		try {
			//Pass the roles available to those that the logged in user can assign
			int[] availableRoles = userLogic.getPrivileges(user.getId());
			httpServletRequest.setAttribute("availableroles", availableRoles);											
			RoleL10n roleL10n = new RoleL10n(locale);
			String[] aroleDesc = new String[availableRoles.length];
			for (int i=0; i<aroleDesc.length; i++) {
				aroleDesc[i] = roleL10n.idToRole(availableRoles[i]);
			}
			
			httpServletRequest.setAttribute("aroledesc", aroleDesc);
			httpServletRequest.setAttribute("eurole", new Integer(editingUser.getPermission().getState()));
			
			//An empty heading is passed for the main options page.
			httpServletRequest.setAttribute("heading", "");
		} catch (CacheException e) {
			return new ErrorForward(httpServletRequest, e.getMessage());
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
			return new ErrorForward(httpServletRequest, e.getMessage());
		}
		
		
		if (mark.equals("main")) {
			Resource photoResource;
			try {					
				
				int superuser = 0;
				if (editingUser.getSiteId() == 0) {
					superuser = 1;
				}

				//If there is a photoResource already assigned to editingUser
				//retrieve and update it. Else, create a new photo photo resource.
				photoResource = null;
				try {
					photoResource = userLogic.getResource(
										editingUser.getPhotoId(),
											editingUser.getSiteId());
				} catch (Exception e) {
					Log2.logError(getClass(), e);
				}
				if (photoResource == null) {
					photoResource = new Resource();
				}
				photoResource.setSystem(true);
				
				FileUploadReader fUpload = userLogic.readContent(httpServletRequest,
																photoResource);

				//A photo file was uploaded.
				if (photoResource.getName() != null) {
					//The uploaded file must be a valid image.
					if (!userLogic.isImage(photoResource.getContent())) {						
						String title = bundleCache.getString(locale, "errorbox.warning_title");
						String message = bundleCache.getString(locale, "errors.notgiforjpeg");
						session.setAttribute("hint", new ErrorBoxBean(title, message));
						return new Forward("/jsp/usermainoptions.jsp");
					}							
					
					//A user without a site cannot be given a photo.
					if (superuser == 1) {
						throw new PhotoUploadException();
					}

					userLogic.lock(editingUser.getPhotoId(), session.getId());
					
					//Release the previously assigned photo; failures are ignored.
					try {
						userLogic.unlock(editingUser.getPhotoId(),
													session.getId());
					} catch (Exception e) {
					}


					
					//assign data to be stored
					photoResource.setType("image/jpeg");
					
					//Now, save the resource to persistent store and set its id to
					//editingUser photoId so that it can be saved when the user is added or
					//updated in DB.
					userLogic.saveResource(photoResource, editingUser.getSiteId());
					editingUser.setPhotoId(photoResource.getId());					
				}

				//Update the main profile details in memmory.
				errMsg = ufParams.updateUserFromParams(fUpload, editingUser, user);
				if (errMsg != null) {					
					httpServletRequest.setAttribute("errormsg", new ErrorMsgBean(errMsg)); //to be applied to mainoptions.jsp on referral
					httpServletRequest.setAttribute("heading",
													bundleCache.getString(locale,
																		"navigation.newuserattrmain"));
					return new Forward("/jsp/usermainoptions.jsp");
				}

				//A user without a site cannot be given a photo.
				if (editingUser.getPhotoId() != 0 && superuser == 1) {
					throw new PhotoUploadException();
				}


			} catch (PhotoUploadException e) {
				String title = bundleCache.getString(locale, "errorbox.warning_title");
				String message = bundleCache.getString(locale, "errors.cantuploadphoto_id0");
				session.setAttribute("hint", new ErrorBoxBean(title, message));
				return new Forward(new StringBuffer("/jsp/usermainoptions.do?uid=")
											.append(editingUser.getId()).toString());
			} catch (DuplicateNameException e) {
				BundleCache tmpBundleCache = new BundleCache();
				String title = tmpBundleCache.getString(locale, "errorbox.warning_title");
				String message = tmpBundleCache.getString(locale, "errors.existresourcename");
				session.setAttribute("hint", new ErrorBoxBean(title, message));
				return new Forward(session.getAttribute("returnaction").toString());
			} catch (DatabaseException e) {
				return new ErrorForward(httpServletRequest,
									bundleCache.getString(locale, "errors.databaseexception"));
			}
		} else {				

			//Update the profile details in memory.
			errMsg = ufParams.updateUserProfile(httpServletRequest, editingUser);
			if (errMsg != null) {
				httpServletRequest.setAttribute("errormsg", new ErrorMsgBean(errMsg));
				return new Forward("/jsp/usermainoptions.jsp");
			}
		}


		//Updating to DB.
		try {			
			if (editingUser.getId() != 0) {

				//Update editingUser details in logic.				
				userLogic.updateUser(editingUser, session.getId());
				//Remove user from the session listener's list.
				((ActiveSessionListener) session.getAttribute("userlistener")).getList()
						.remove(new Long(editingUser.getId()));
				userLogic.unlockEntity(editingUser, session.getId());

				
				//Log event
				EventLog.queueModuleEvent(25, user.getSiteId(),
							editingUser.getId(), user.getId(),
								servlet.getServletContext().getRealPath(""),
								locale.getLanguage());					
				//Log activity
				EventLog.queueLoggerEvent(25, user,
						new String[] {editingUser.getFirstName(),
										editingUser.getLastName(),
										editingUser.getLogin()});
				
			} else {

				//Store new editingUser to persistent storage.
				userLogic.saveUser(editingUser);
				
				//Log event
				EventLog.queueModuleEvent(42, user.getSiteId(),
							editingUser.getId(), user.getId(),
								servlet.getServletContext().getRealPath(""),
								locale.getLanguage());					
				//Log activity
				EventLog.queueLoggerEvent(42, user,
											new String[] {new RoleL10n(locale)
																.idToRole(
																	editingUser.getPermission()
																				.getState()),
																	editingUser.getFirstName(),
																		editingUser.getLastName(),
																			editingUser.getLogin()});
			}
		} catch (ResourceStoreException e) {
			String title = bundleCache.getString(locale, "errorbox.warning_title");
			String message = bundleCache.getString(locale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (DatabaseException e) {
			return new ErrorForward(httpServletRequest,
									bundleCache.getString(locale, "errors.databaseexception"),
									session.getAttribute("returnaction").toString()); 
		} catch (ValidationException e) {
			String title = bundleCache.getString(locale, "errors.userwithloginexists");
			session.setAttribute("hint", new ErrorBoxBean(title, e.getMessage()));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		session.removeAttribute("editinguser");
		return new Forward("/jsp/users.do");
	}

}
