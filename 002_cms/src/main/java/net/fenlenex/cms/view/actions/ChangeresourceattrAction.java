/*
 * Saves the attribute form of one resource, chosen by the rid parameter. EntityFormHandler applies
 * the form to the loaded resource. If that succeeds and the resource has an id, it is locked for
 * this session, removed from the session listener's list, updated, and its links are rewritten.
 * Errors become hints under "hint" with a forward to "returnaction", or an error page. The site is
 * then read for its language, events with code 17 are queued, and the user goes to the resource
 * list.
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
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Resource;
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
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * <p>Name: ChangeresourceattrAction</p>
 * <p>Description: This class processes user's saving changes in resources</p>
 */
public class ChangeresourceattrAction extends Action
{
	Engine logic;

	public ChangeresourceattrAction()
	{
		this.logic = Engine.getInstance();
	}

	/**
	 * Synchronized on the action instance, so concurrent saves through it run one at a time.
	 */
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		EntityFormHandler formHandler = new EntityFormHandler();
		HttpSession session = request.getSession();
		User editor = (User) session.getAttribute("user");
		Locale currentLocale = editor.getLocale();
		Resource urs = null;
		long rid = 0;
		try
		{
			// A missing or non-numeric rid goes straight to the error page with the parse message.
			rid = new Long(request.getParameter("rid")).longValue();
		}
		catch (NumberFormatException nfe)
		{
			return new ErrorForward(request, nfe.getMessage());
		}
		try
		{
			// rid 0 loads nothing, so urs stays null and every save step is skipped; the method
			// still queues the module event and forwards to resources.do.
			if (rid != 0)
			{
				urs = logic.getResource(rid, editor.getSiteId());
			}
			if (urs != null)
			{
				// The form is read with a locale built from the editor's language and an empty
				// country; a returned message redisplays the form as "errormsg".
				String errStr = formHandler.updateResource(request, urs, new Locale(editor.getLanguage(), ""));
				if (errStr != null)
				{
					request.setAttribute("errormsg", new ErrorMsgBean(errStr));
					return new Forward("/jsp/editresourceattr.do");
				}
			}
			if (urs != null && urs.getId() != 0)
			{
				// The resource is locked under this session id and its id is dropped from the
				// listener's list before updateResource; links are rewritten only after the
				// update.
				logic.lockEntity(urs, session.getId());
				((ActiveSessionListener) session.getAttribute("userlistener"))
						.getList().remove(new Long(urs.getId()));
				logic.updateResource(urs, editor.getSiteId(), editor.getId(), session.getId());
				logic.rewriteResourceLinks(urs, editor.getSiteId(), editor.getId());
			}
			// The resource, or null when nothing was loaded, goes to the next view as "resource".
			request.setAttribute("resource", urs);
		}
		catch (DuplicateNameException dne)
		{
			// A duplicate name is reported as a hint with the existing-name message, not as an
			// error page.
			BundleCache cache = new BundleCache();
			{
				String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
				String errStr = cache.getString(currentLocale, "errors.existresourcename");
				session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
				return new Forward(session.getAttribute("returnaction").toString());
			}
		}
		catch (ResourceStoreException rse)
		{
			BundleCache cache = new BundleCache();
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			String errStr = cache.getString(currentLocale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
			return new Forward(session.getAttribute("returnaction").toString());
		}
		catch (CacheException ce)
		{
			BundleCache cache = new BundleCache();
			{
				String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
				String errStr = cache.getString(currentLocale, "errors.entitynotfoundexception");
				session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
				return new Forward(session.getAttribute("returnaction").toString());
			}
		}
		catch (NumberFormatException nfe)
		{
			// A NumberFormatException from inside the save is logged before the error page is
			// shown, unlike the rid parse above.
			Log2.logError(getClass(), nfe);
			return new ErrorForward(request, nfe.getMessage());
		}
		catch (DatabaseException de)
		{
			BundleCache cache = new BundleCache();
			return new ErrorForward(request, cache.getString(currentLocale, "errors.databaseexception"),
					session.getAttribute("returnaction").toString());
		}

		Site site = null;
		try
		{
			// The site is loaded only for its language, which the module event needs.
			site = logic.getSite(editor.getSiteId());
		}
		catch (DatabaseException dbe)
		{
			Log2.logError(getClass(), dbe);
			BundleCache cache = new BundleCache();
			return new ErrorForward(request, cache.getString(currentLocale, "errors.databaseexception"),
					session.getAttribute("returnaction").toString());
		}
		// ## Log changes event
		EventLog.queueModuleEvent(17, editor.getSiteId(), rid, editor.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
		if (urs != null)
		{
			// The logger event carries the resource name and is skipped when no resource was
			// loaded.
			EventLog.queueLoggerEvent(17, editor, new String[]{urs.getName()});
		}
		return new Forward("/jsp/resources.do");
	}
}
