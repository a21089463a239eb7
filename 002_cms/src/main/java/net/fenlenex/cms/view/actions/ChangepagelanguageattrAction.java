/*
 * Saves one language version of a page. The XML part being edited sits in the session as "exml"
 * and the page id as "pid". When the request says newpage=true, a part for the posted language is
 * created and saved first, carrying a copy of the content token from the page's part in the site's
 * default language. The title and form fields are then copied onto part and page through
 * EntityFormHandler, and both are updated. Errors redisplay the language attribute form with a
 * message; success leads either to the language list or to the page editor.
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
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * <p>Name: ChangepagelanguageattrAction</p>
 * <p>Description: This class responds to the user's saving chenges of pages attributes</p>
 */
public class ChangepagelanguageattrAction extends Action
{
	Engine logic;

	public ChangepagelanguageattrAction()
	{
		this.logic = Engine.getInstance();
	}

	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		EntityFormHandler formHandler = new EntityFormHandler();
		BundleCache cache = new BundleCache();
		// get objects frow request and session
		HttpSession session = request.getSession();
		User editor = (User) session.getAttribute("user");
		Locale currentLocale = editor.getLocale();
		XMLPart part = (XMLPart) session.getAttribute("exml");
		String isNewPage = request.getParameter("newpage");
		String pid = (String) session.getAttribute("pid");
		String language = request.getParameter("language");
		String title = request.getParameter("name");
		// An empty language field means the value is taken from the slanguage field instead.
		if (language.equals(""))
		{
			language = request.getParameter("slanguage");
		}
		try
		{
			long siteId = editor.getSiteId();
			long pageId = Long.parseLong(pid);
			Page page = (Page) logic.getData(pageId, siteId);
			String errStr = null;
			// Only the exact string "true" counts as a new version. The final forward compares
			// against "false", so any other value leads to the page editor.
			boolean newPageCreated = isNewPage.equals("true");
			if (newPageCreated)
			{
				// A page that already has a version in this language is refused with an error hint
				// and sent back to the language list before anything is saved.
				if (logic.hasPageLanguage(pageId, language, siteId))
				{
					String htmlTitle = cache.getString(currentLocale, "errorbox.error_title");
					String errorMsg = cache.getString(currentLocale, "errors.page_realization_exist");
					session.setAttribute("hint", new ErrorBoxBean(htmlTitle, errorMsg));
					return new Forward("/jsp/pagelanguage.do");
				}
				logic.getTemplate(page.getTemplateID(), siteId, language);
				part.setDataID(pageId);
				part.setLanguage(language);
				Page basePage = logic.getPage(pageId, siteId, logic.getSite(siteId).getLanguage());
				XMLPart basePart = logic.getXmlPart(basePage.getXMLID(), siteId);
				// The new version gets its own token holding the same value as the base version's
				// content token, so it starts with a copy of that content; the saved token's id
				// becomes the part's content id.
				Token predictableToken = logic.getToken(basePart.getContentID(), siteId);
				Token token = new Token(predictableToken.getValue());

				part.setContentID(logic.saveToken(token, siteId).getId());
				part.setAuthorId(editor.getId());
				// saveXmlPart returns the stored part, which replaces the local one so the later
				// update uses its id.
				part = logic.saveXmlPart(part, siteId);
				// Event 35 records the creation, with the page name and the language's display
				// name in the editor's locale.
				EventLog.queueLoggerEvent(35, editor, new String[]{page.getName(), new Locale(language).getDisplayLanguage(editor.getLocale())});
			}
			part.setName(title);
			// When this part is the page's main XML part, the page name also takes the new title.
			if (page.getXMLID() == part.getId())
			{
				page.setName(title);
			}

			// updatePageFromXml returns null on success or a message; a message redisplays the
			// form for the same language.
			errStr = formHandler.updatePageFromXml(part, request, currentLocale, page);
			if (errStr != null)
			{
				request.setAttribute("errormsg", new ErrorMsgBean(errStr));
				return new Forward("/jsp/editpagelanguageattr.do?language=" + language);
			}
			logic.updateXmlPart(part, siteId, editor.getId(), session.getId());
			logic.updateData(page, editor.getSiteId(), editor.getId(), session.getId());
			if (!newPageCreated)
			{
				// Event 15 records an edit of an existing version.
				EventLog.queueLoggerEvent(15, editor, new String[]{page.getName(), new Locale(language).getDisplayLanguage(editor.getLocale())});
			}
		}
		catch (NumberFormatException e)
		{
			// A bad pid is only logged; the method then carries on to the forwards below.
			Log2.logError(getClass(), e);
		}
		catch (DatabaseException e)
		{
			Log2.logError(getClass(), e);
			// Database, cache and store failures each log the exception, set a localized errormsg
			// and redisplay the form for the same language.
			request.setAttribute("errormsg", new ErrorMsgBean(cache.getString(currentLocale, "errors.databaseexception")));
			return new Forward("/jsp/editpagelanguageattr.do?language=" + language);
		}
		catch (CacheException e)
		{
			Log2.logError(getClass(), e);
			request.setAttribute("errormsg", new ErrorMsgBean(cache.getString(currentLocale, "errors.entitynotfoundexception")));
			return new Forward("/jsp/editpagelanguageattr.do?language=" + language);
		}
		catch (ResourceStoreException exc)
		{
			Log2.logError(getClass(), exc);
			request.setAttribute("errormsg", new ErrorMsgBean(cache.getString(currentLocale, "errors.logicexception")));
			return new Forward("/jsp/editpagelanguageattr.do?language=" + language);
		}

		if (isNewPage.equals("false"))
		{
			return new Forward("/jsp/pagelanguage.do");
		}
		// The page editor opens on the part's language, which for a new version is the one just
		// set.
		return new Forward("/jsp/viewedit.do?pid=" + pid + "&language=" + part.getLanguage());

	}
}
