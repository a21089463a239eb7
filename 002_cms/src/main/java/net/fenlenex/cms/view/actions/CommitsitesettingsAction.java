/*
 * Saves the site settings form. A user who is not a system admin can edit only their own site: the
 * URL must not belong to another site, the form is applied, the site is saved and its root section
 * is renamed to match. A system admin edits or creates the site of the user picked in "admin":
 * form values are copied onto that Site, and "sid" chooses update (> 0) or create. Afterwards the
 * admin receives a fixed permission pair on the root section, its pages and every sub-section, and
 * users and groups parented to a replaced admin move to the new one. Errors go back to the
 * settings page through buildSettingsForward.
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
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.beans.SiteSettingBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class CommitsitesettingsAction extends Action {

	Engine logic = Engine.getInstance();

    /**
     * Synchronized, so calls on one action instance run one at a time.
     */
    public synchronized Forward perform(HttpServlet servlet,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		EntityFormHandler handler = new EntityFormHandler();
		BundleCache bundleCache = new BundleCache();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
		String errorMessage = null;
        Site site = null;
        // This stays 0 when a site is created. The admin-change block further down therefore runs
        // for a new site whenever its admin id is nonzero.
        long oldAdminID = 0;
		try {
			Entity conflictSite = null;
			// The URL owner is looked up before either branch. It counts as a conflict only when
			// it is a different site from the one being saved.
			if (request.getParameter("url") != null) {
				conflictSite = logic.findSiteByUrl(request
						.getParameter("url"));
			}
			if (user.getPermission().getState() != User.SYSTEM_ADMIN) {
				site = logic.getSite(user.getSiteId());
				if (conflictSite != null) {
					// Example: the user's site has id 5. If the URL belongs to site 5 there is no
					// error; if it belongs to site 7, the "site already exists" message is set and
					// nothing is saved.
					if (conflictSite.getId() != site.getId()) {
						errorMessage = bundleCache.getString(locale,
								"errors.sitealreadyexists");
					}
				}
                if (errorMessage == null) {
                    errorMessage = handler.updateSite(request, site, session);
                    if (errorMessage == null) {
                        // The site is saved first. The root section is then renamed to the site
                        // name and saved, and logger event 21 records the name.
                        logic.updateData(site, user.getSiteId(),
                                user.getId(), session.getId());
                        Section section = logic.getRootSection(user
                                .getSiteId());
                        section.setName(site.getName());
                        logic.updateData(section, site.getId(), user
                                .getId(), session.getId());
                        EventLog.queueLoggerEvent(
                                21, user,
                                new String[] {site.getName()});
                    }
                }
			} else {
				long adminId = 0;
				try {
					// A missing or non-numeric "admin" is logged and leaves adminId 0. The user found
					// for that id is assumed to exist.
					adminId = Long.parseLong(request.getParameter("admin"));
				} catch (NumberFormatException e) {
					Log2.logError(getClass(), e);
				}
				Engine logic = Engine.getInstance();
				User adminUser = logic.getUser(adminId);
				// The site is taken from the chosen admin user. If none is found, a new Site is
				// built from the form name and the admin id.
				site = logic.getSite(adminUser.getSiteId());
				if (site == null) {
                    site = new Site(
                            request.getParameter("name"), adminId);
				}
				// The form values are copied directly; smtpport must parse as an int. The editor
				// is fixed to 1 and the skin to "default" on every admin save.
				site.setURL(request.getParameter("url"));
				site.setSmtphost(request.getParameter("smtphost"));
				site.setSmtpport(Integer.parseInt(request
						.getParameter("smtpport")));
				site
						.setLanguage(request.getParameter("language"));
				site
						.setSystem_language(request
								.getParameter("system_language"));
				site.setAdminID(adminId); // Administrator of the site ID
				site.setOnEmail(request.getParameter("onEmail") != null);
				site.setSSLRealmProtection(request.getParameter("sslRealmProtection") != null);
                site.setEditor(1);
				site.setSkin("default");
				// Site ausfuellen mit Daten, bei edit oder neu

				errorMessage = handler.updateSite(request, site, session);
				if (errorMessage == null) { // site set correctly
					// A missing or non-numeric "sid" is logged and left at 0, which selects the
					// create path below.
					long sid = 0;
					try {
						sid = Long.parseLong(request
								.getParameter("sid"));
					} catch (NumberFormatException e) {
						Log2.logError(getClass(), e);
					}
					// Example: sid 0 with a URL owned by site 4 gives 0 != 4, so a new site cannot
					// reuse that URL. Editing site 4 with its own URL passes.
					if (conflictSite != null) {
						if (sid != conflictSite.getId())
							errorMessage = bundleCache.getString(locale,
									"errors.sitealreadyexists");
					}
					if (errorMessage == null) { // site set by admin:
						// if sid = 0..insert
						if (sid > 0) {
							// The previous admin id is read before the site is overwritten, so
							// that admin's users and groups can be handed over further down.
							oldAdminID = logic.getSite(sid).getAdminID();
							site.setId(sid);
							logic.updateSite(site);
							EventLog
									.queueModuleEvent(
											21,
											user.getSiteId(), 0, user.getId(),
											servlet.getServletContext()
													.getRealPath(""),
											site.getLanguage());
							EventLog.queueLoggerEvent(
									21, user,
									new String[] {site.getName()});
						} else {
							// After creation, logger event 38 records the site name and the
							// admin's name and login, but only if the admin user is found.
							logic.createSite(site);
							User newUser = logic.getUser(site
									.getAdminID());
							if (newUser != null) {
								EventLog
										.queueLoggerEvent(
												38,
												user,
												new String[] {
														site.getName(),
														newUser.getFirstName(),
														newUser.getLastName(),
														newUser.getLogin()});
							}
						}
						// This runs for both update and create. The root section takes the site's
						// name and link.
						Section section = logic.getRootSection(site.getId());
						section.setName(site.getName());
						section.setLink(site.getLink());
						// set permissions: alles fuer den neuen site-admin
						FlagPair fp = new FlagPair(
								7340032L,
								0L);
						section.getUserPermissions().put(
								new Long(site.getAdminID()), fp);
						site.getUserPermissions().put(
								new Long(site.getAdminID()), fp);
						if ((section instanceof Section)
								| (section instanceof Site)) {
							logic.setUserPermissionOnPages(section, site
									.getAdminID(), fp, site.getId());
						}
						// Propagation starts from the site's own id and walks its child sections.
						propagatePermissions(site, fp, site,
						        user.getId(), session.getId());

						// Users parented to the old admin are moved one by one. A failure on one
						// user is logged and the loop continues. A failure while updating a group
						// propagates to the outer catch blocks.
						if (site.getAdminID() != oldAdminID) {
						    // set permission for all users belonging to old admin
						    User[] userOfSite = logic.getUsersBySite(site.getId());
                            for (int i = 0; i < userOfSite.length; i++) {
                                if (userOfSite[i].getParentId() == oldAdminID) {
                                    userOfSite[i].setParentId(site.getAdminID());
                                    try {
	                                    logic.updateUser(userOfSite[i], session.getId());
                                    } catch (Exception e) {
                                        Log2.logError(getClass(), e);
                                    }
                                }
                            }
	                        // set permission for all groups belonging to old admin
	                        Group[] groups = logic.getGroups(site.getId());
	                        for (int i = 0; i < groups.length; i++) {
		                        if (groups[i].getParentId() == oldAdminID) {
	                                groups[i].setParentId(site.getAdminID());
			                        logic.updateGroup(groups[i], site.getId(), session.getId());
		                        }
	                        }
	                    }
						// The site is saved again here so that the admin permission added to it
						// above is stored.
						logic.updateSite(site);
						logic.updateData(section, site.getId(), user
								.getId(), session.getId());
					}
				}
			}
		// An empty message counts as no error. Any other message sends the form back, rebuilt from
		// the request.
		if (errorMessage != null && !errorMessage.equals("")) {
			return (buildSettingsForward(request, errorMessage, site,
					new Boolean(user.getPermission().getState() == User.SYSTEM_ADMIN)));
		}
		} catch (ResourceStoreException e) {
			String title = bundleCache.getString(locale,
					"errorbox.warning_title");
			String message = bundleCache.getString(locale,
					"errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(title, message));
			return (new Forward(session.getAttribute("returnaction").toString()));
		} catch (CacheException e) {
			Log2.logError(getClass(), e);
			return (new ErrorForward(request,
					(errorMessage != null && !errorMessage.equals("") ? errorMessage
							+ "<br><br>" : "")
							+ bundleCache.getString(locale, "errors.logicexception"),
					"/jsp/sites.jsp"));
		} catch (DatabaseException de) {
			return (new ErrorForward(request, bundleCache.getString(locale,
					"errors.databaseexception"), "/jsp/sites.jsp"));
        } catch (UnsupportedOperationException e) {
            // The hint box carries the "no site with this name" text. A null message becomes "",
            // so the settings page shows only the line breaks added by buildSettingsForward.
            String title = bundleCache.getString(locale,
                    "errorbox.warning_title");
            String message = bundleCache.getString(locale,
                    "errors.notSiteWithThisName");
            session.setAttribute("hint", new ErrorBoxBean(title, message));
            try {
                if (errorMessage == null) {
                    errorMessage = "";
                }
                return (buildSettingsForward(request, errorMessage, site,
                        new Boolean(user.getPermission().getState() == User.SYSTEM_ADMIN)));
            } catch (CacheException ce) {
                Log2.logError(getClass(), ce);
            } catch (DatabaseException de) {
                return (new ErrorForward(request, bundleCache.getString(locale,
                        "errors.databaseexception"), "/jsp/sites.jsp"));
            }
        }
		// On success the response goes to the session's "returnaction", which must be present.
		return (new Forward(session.getAttribute("returnaction").toString()));
	}

    private Forward buildSettingsForward(HttpServletRequest request,
                                         String errorMessage,
                                         Site site,
                                         Boolean isadmin
                                        ) throws DatabaseException, CacheException {
		// The admin id defaults to the site's admin and is replaced by the "admin" parameter when
		// it parses. Example: the site's admin is 12 and "admin" is "x", so the error is logged
		// and 12 is kept.
		long adminId = 0;
		if(site != null) {
            adminId = site.getAdminID();
		}

		try {
			adminId = Long.parseLong(request.getParameter("admin"));
		} catch (NumberFormatException e) {
			Log2.logError(getClass(), e);
		}

		// "sid" and "smtpport" must parse as ints here. The bean is kept in the session so the
		// settings page can show the submitted values again.
		SiteSettingBean sessionbean = new SiteSettingBean(Integer
				.parseInt(request.getParameter("sid")), request
				.getParameter("name"), request.getParameter("url"),
				request.getParameter("system_language"), logic
						.getUser(adminId), logic.getUnassignedSiteAdministrators(),
				request.getParameter("smtphost"), Integer
						.parseInt(request.getParameter("smtpport")),
				request.getParameter("onEmail") != null,
				request.getParameter("smtplogin"),
				request.getParameter("smtppasswd"),
				request.getParameter("sslRealmProtection") != null);

		request.setAttribute("isadmin", isadmin);
		request.getSession().setAttribute("sitesetting", sessionbean);
		request.setAttribute("errormsg",
				new ErrorMsgBean(errorMessage + "<br><br>"));
		return (new Forward("/jsp/sitesettings.jsp"));
	}

	/*
	 * Recursively grants the permissions fp to the admin of site on all
	 * sub-sections of section and saves them.
	 */
	private void propagatePermissions(Section section,
			FlagPair fp, Site site, long userID, String sessionID) {
		try {
			Engine engine = Engine.getInstance();
			long id = section.getId();
			long siteID = site.getId();
			long adminID = site.getAdminID();
			Long adminKey = new Long(adminID);
			// Only children of type 1 are visited, and each one is cast to Section.
			Data[] children = engine.getChildrenOfType(id, siteID,
					1L);
			for (int i = 0; i < children.length; i++) {
				Section child = (Section) children[i];
				child.getUserPermissions().put(adminKey, fp);
				engine.setUserPermissionOnPages(child, adminID, fp, siteID);
				// The walk is depth-first, and each child is saved only after its whole subtree
				// has been processed.
				propagatePermissions(child, fp, site, userID, sessionID);
				engine.updateData(child, siteID, userID,
						sessionID);
			}
		} catch (Exception e) {
			// Each recursion level catches its own errors. A failure skips the remaining siblings
			// at that level, while the parent level carries on.
			Log2.logError(getClass(), e);
		}
	}
}
