/*
 * Applies the submitted section form to the section kept in the session under "esection", then
 * inserts it as a new section or saves it as an update, queuing a module event and a logger event
 * in either case. A section id of 0 marks a new section throughout: it selects the create path,
 * and on a form error it sends the user back to the new-section page instead of the edit page.
 * Store, database and cache failures and bad numbers return to the URL kept in the session under
 * "returnaction", either with a hint box or through an error forward.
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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Creates a new section or saves the changed attributes of an edited section.
 * 
 */
public class ChangesectionattrAction extends Action {

	/**
	 * Engine instance we use.
	 */
	Engine logic = Engine.getInstance();

	/**
	 * The method is synchronized on the action, and the save below is also synchronized on the
	 * engine from Engine.getInstance(), so the form update and the write run as one step for
	 * requests that go through that engine object.
	 */
	@Override
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		EntityFormHandler formHandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		Locale locale = user.getLocale();
		Section section = (Section) session.getAttribute("esection");

		try {
			synchronized (this.logic) {
				// updateSection copies the request values into the section and returns a message
				// when the form is invalid; null means the section can be saved.
				String errorMessage = formHandler.updateSection(request, section, locale, user);
				if (errorMessage != null) {
					request.setAttribute("errormsg", new ErrorMsgBean(errorMessage));
					// Id 0 means the section has not been stored yet, so the user goes back to the
					// form they came from.
					if (section.getId() == 0) {
						return new Forward("/jsp/newsection.do");
					} else {
						return new Forward("/jsp/editsectionattr.do");
					}
				} else {
					Site site = this.logic.getSite(user.getSiteId());
					if (section.getId() == 0) {
						// The events below read section.getId() after createData has run.
						this.logic.createData(section, user.getSiteId(), user.getId(), session.getId());
						EventLog.queueModuleEvent(36, user.getSiteId(), section.getId(),
								user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
						// The logger event for a new section names both the parent and the
						// section, so it is queued only when the parent entity is found.
						Entity parent = this.logic.getEntity(section.getParentId(), user.getSiteId());
						if (parent != null) {
							String[] names = { parent.getName(), section.getName() };
							EventLog.queueLoggerEvent(36, user, names);
						}
					} else {
						this.logic.updateData(section, user.getSiteId(), user.getId(), session.getId());
						EventLog.queueModuleEvent(19, user.getSiteId(), section.getId(),
								user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
						String[] names = { section.getName() };
						EventLog.queueLoggerEvent(19, user, names);
					}
				}
			}
		} catch (ResourceStoreException ex) {
			// Store failures put a warning hint in the session and go back to the return action
			// instead of showing an error page.
			String titile = cache.getString(locale, "errorbox.warning_title");
			String msg = cache.getString(locale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(titile, msg));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (DatabaseException ex) {
			return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"),
					session.getAttribute("returnaction").toString());
		} catch (CacheException ex) {
			Log2.logError(this.getClass(), ex);
			return new ErrorForward(request, cache.getString(locale, "errors.logicexception"),
					session.getAttribute("returnaction").toString());
		} catch (NumberFormatException ex) {
			// A NumberFormatException, for example from a numeric form field, is shown with its
			// own message.
			String titile = cache.getString(locale, "errorbox.warning_title");
			session.setAttribute("hint", new ErrorBoxBean(titile, ex.getMessage()));
			return new Forward(session.getAttribute("returnaction").toString());
		}

		// The section leaves the session only after a successful save; each error path above
		// returns first and keeps it there, so the form can be shown again.
		session.removeAttribute("esection");

		return new Forward(session.getAttribute("returnaction").toString());
	}
}
