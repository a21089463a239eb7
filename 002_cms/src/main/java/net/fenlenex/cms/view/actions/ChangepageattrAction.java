/*
 * Saves the attribute form of a page. The page is either new (pid 0, taken from the session's
 * "epage") or an existing page loaded by id in the site's language. The posted form is read
 * through the engine together with an optional uploaded image, which must pass the image check and
 * becomes the page image. EntityFormHandler copies the form into the page; the page is then
 * unlocked, removed from the session listener's list and, if it has an id, written back with its
 * XML part and links and logged. In the end the page is stored as "epage" in both request and
 * session.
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
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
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
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * <p>Name: ChangepageattrAction</p>
 * <p>Description: This class responds to the user's saving changes of pages attributes</p>
 */
public class ChangepageattrAction extends Action
{
	/**
	 * Engine and message bundle cache are created once per action, and every request through this
	 * instance uses them.
	 */
	private Engine logic;
	private BundleCache cache;

	public ChangepageattrAction()
	{
		this.logic = Engine.getInstance();
		this.cache = new BundleCache();
	}

	/**
	 * Synchronized on the action instance, so concurrent saves through it run one at a time.
	 */
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		EntityFormHandler formHandler = new EntityFormHandler();
		// get objects frow request and session
		HttpSession session = request.getSession();
		User editor = (User) session.getAttribute("user");
		Locale currentLocale = editor.getLocale();
		Page page = null;
		long pid = 0;
		// get cancel action
		String cancel = session.getAttribute("cancelaction").toString();
		// get return action
		String returnaction = session.getAttribute("returnaction").toString();
		// Every failure below ends at returnaction, which is read from the session before any work
		// starts.
		try
		{
			// if current user does not have rights for any sites - return  to selectsite page
			if (logic.getWritableSections(editor).length == 0)
			{
				// An editor with no writable sections is sent to the cancel action, with
				// cancel=true and the posted pid appended unchanged.
				return new Forward(cancel + "?cancel=true" +
						"&pid=" + request.getParameter("pid"));
			}
			// Getting site
			Site site = logic.getSite(editor.getSiteId());
			// getting current page
			long pageId = new Long(request.getParameter("pid")).longValue();
			// pid 0 marks a page that is not stored yet; between requests its object lives in the
			// session as "epage".
			if (pageId == 0) // if processing new page
			{
				// get new page from session
				page = (Page) session.getAttribute("epage");
			}
			else
			{
				// get editable page
				page = logic.getPage(new Long(request.getParameter("pid")).longValue(), editor.getSiteId(),
						site.getLanguage());
			}
			// if trying to save non-existent page
			if (page == null)
			{
				// When no page is found, a blank page is used instead, with an empty name, the
				// editor's site and the editor as author, so the form can still be applied.
				page = new Page("", editor.getSiteId(), editor.getId(), 0, 1);
			}
			// get image object
			Resource res = null;
			try
			{
				// A failure to load the current image is only logged; the code then goes on with a
				// new empty Resource.
				res = logic.getResource(page.getImageId(), editor.getSiteId());
			}
			catch (Exception e)
			{
				Log2.logError(getClass(), e);
			}

			if (res == null)
			{
				res = new Resource();
			}
			// The resource is marked as a system resource before the form is read into it.
			res.setSystem(true);
			// read and process posted form
			FileUploadReader req = logic.readContent(request, res);
			// if image has been uploaded
			if (res.getName() != null)
			{
				// readContent fills res when the form carries a file, so a non-null name means an
				// image was posted. Content that fails Engine.isImage sends the editor back to the
				// attribute form with a hint, and nothing is saved.
				if (!Engine.isImage(res.getContent()))
				{
					String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
					String errStr = cache.getString(currentLocale, "errors.notgiforjpeg");
					session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
					return new Forward("/jsp/editpageattr.do?pid=" + pageId);
				}
				// if available, remove current icon
				logic.lock(page.getImageId(), session.getId());
				try
				{
					logic.unlock(page.getImageId(), session.getId());
				}
				catch (Exception e)
				{}
				// The uploaded resource is saved with type image/jpeg, and its new id replaces the
				// page's image id before the form is applied.
				res.setType("image/jpeg");
				logic.saveResource(res, editor.getSiteId());
				page.setImageId(res.getId());
			}

			// updatePage returns null on success or a message to show; a message redisplays the
			// form with it as "errormsg".
			String errStr = formHandler.updatePage(req, page, editor, session.getId());
			if (errStr != null)
			{
				request.setAttribute("errormsg", new ErrorMsgBean(errStr));
				return new Forward("/jsp/editpageattr.do");
			}
			// actual saving of updated page
			logic.unlock(page.getId(), session.getId());
			((ActiveSessionListener) session.getAttribute("userlistener"))
					.getList().remove(new Long(page.getId()));
			// saving changes if page did not just created
			if (page.getId() != 0)
			{
				// Only a page that already has an id is written back here; a page still at id 0 is
				// only stored as "epage" below.
				page.setLastModified(System.currentTimeMillis());
				// When the page has an XML part, that part first takes the page's author,
				// publication window, last-modified time, status, summary, title, name and state,
				// and is then updated.
				if (page.getXMLID() != 0)
				{
					XMLPart part = logic.getXmlPart(page.getXMLID(), editor.getSiteId());
					part.setAuthorId(page.getAuthorId());
					part.setBegin_date(page.getPublicationTime());
					part.setEnd_date(page.getUnpublicationTime());
					part.setLastModified(page.getLastModified());
					part.setStatus(page.getStatus());
					part.setSummary(page.getSummary());
					part.setTitle(page.getTitle());
					part.setName(page.getName());
					part.setState(page.getState());
					logic.updateXmlPart(part, editor.getSiteId(), editor.getId(), session.getId());
				}
				logic.updateData(page, editor.getSiteId(), editor.getId(), session.getId());
				try
				{
					// A failure to rewrite links to the page is logged as a warning and does not
					// stop the save.
					logic.rewritePageLinks(page, editor.getSiteId(), editor.getId());
				}
				catch (Exception e)
				{
					Log2.log(Log2.WARN_LEVEL, getClass(), "cannot replace references on page " + page + ":\n");
					Log2.logError(getClass(), e);
				}

				// The language for the log events comes from the request and falls back to the
				// site language when the parameter is absent.
				String language = request.getParameter("language");
				if (null == language)
				{
					language = logic.getSite(editor.getSiteId()).getLanguage();
				}
				// ## Log page modification
				EventLog.queueModuleEvent(9, editor.getSiteId(), page.getId(), editor.getId(), servlet.getServletContext().getRealPath(""), language);
				// Code 9 is used for both the queued module event and the data event.
				EventLog.logDataEvent(9, editor, page, language);
			}
		}
		catch (NumberFormatException e)
		{
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, e.getMessage()));
			return new Forward(returnaction);
		}
		catch (DatabaseException e)
		{
			// A database failure goes to the error page, with returnaction as the way back.
			String htmlTitle = cache.getString(currentLocale, "errors.databaseexception");
			return new ErrorForward(request, htmlTitle, returnaction);
		}
		catch (ResourceStoreException e)
		{
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			String errStr = cache.getString(currentLocale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
			return new Forward(returnaction);
		}
		catch (Exception e)
		{
			// This catch comes after the specific ones; it logs any other exception and shows the
			// generic logic-error hint.
			Log2.logError(getClass(), e);
			String htmlTitle = cache.getString(currentLocale, "errorbox.warning_title");
			String errStr = cache.getString(currentLocale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errStr));
			return new Forward(returnaction);
		}
		// On success the page is put under "epage" in both request and session, replacing any
		// new-page object held there.
		request.setAttribute("epage", page);
		session.setAttribute("epage", page);
		return new Forward(returnaction);
	}
}
