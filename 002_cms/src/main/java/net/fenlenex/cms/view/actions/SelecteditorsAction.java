/*
 * Routes a page to an approver: it reads the session user, the page id and the language, then goes
 * one of four ways. The "send" button mails the chosen uids, and "cancel" resets the page and its
 * XML part to state 1. Otherwise it gathers the users in the author's parent group that pass the
 * permission mask 768. It then resets the state when there are none, mails the only one directly,
 * or shows selecteditors.jsp to choose from several. sendApprovalMail reads the currentuser field
 * that perform sets, so it must run after perform has filled that field.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Action handling the editor selection
 *
 */
public class SelecteditorsAction extends Action {

	/**
	 * Instantiate a logic access object
	 */
	private Engine logic = Engine.getInstance();
	/**
	 * Both fields are overwritten at the start of every perform call; sendApprovalMail uses
	 * currentuser for the sender and site id but uses its own per-recipient locale.
	 */
	Locale locale;
	User currentuser;

	/**
	 * Perform the standard action.
	 *
	 * @param servlet The servlet instance
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @return The proposed forward
	 * @throw ServletException if there's a serious servlet problem
	 * @throw IOException if there's an I/O problem
	 */
	public Forward perform(HttpServlet servlet,
						   HttpServletRequest request,
						   HttpServletResponse response)
		throws IOException, ServletException {

		BundleCache cache = new BundleCache();
		HttpSession session = request.getSession();
		// This runs before the try block, so a session without a "user" attribute ends in a
		// NullPointerException rather than in the error hint.
		currentuser = (User)session.getAttribute("user");
		locale = currentuser.getLocale();

		long pid = 0;

		try {
			//Get the parameters from the request
			String language = request.getParameter("language"); //Language version of the content
			// With no language parameter, the site's language is used; the site is fetched with
			// its own id as both the entity id and the site id.
			if (language == null)
				language = ((Site)logic.getEntity(currentuser.getSiteId(), currentuser.getSiteId())).getLanguage();
			String pids = request.getParameter("pid");
			// A missing pid leaves 0; a non-numeric one throws NumberFormatException, which the
			// catch at the end turns into the logic-exception hint.
			if (pids != null)
				pid = Long.parseLong(pids);
			request.setAttribute("pid", new Long(pid));

			//Check if the "Send" button was pressed
			if (request.getParameter("send") != null)
			{
				String[] uids = request.getParameterValues("uid");
				// Pressing "send" with no uid ticked mails nobody and just returns to
				// cancelaction.
				if (uids != null)
				{
					Page tmp = logic.getPage(pid, currentuser.getSiteId(), language);
					sendApprovalMail(tmp, uids, new URL(request.getRequestURL().toString()));
				}
							
				// Every exit except the JSP forward goes to the session's "cancelaction", which
				// must already be set, or toString() fails.
				return new Forward(session.getAttribute("cancelaction").toString());
			}

			//Check if the "Cancel" button was pressed
			if (request.getParameter("cancel") != null)
			{
				Page pg = logic.getPage(pid, currentuser.getSiteId(), language);
				XMLPart xml = logic.getXmlPart(pg.getXMLID(), currentuser.getSiteId());
				// The XML part is updated before the page, and each update carries the user and
				// session ids.
				xml.setState(1);
				logic.updateXmlPart(xml, currentuser.getSiteId(), currentuser.getId(), session.getId());
				pg.setState(1);
				logic.updateData(pg, currentuser.getSiteId(), currentuser.getId(), session.getId());
				return new Forward(session.getAttribute("cancelaction").toString());
			}

			//Prepare the variables needed to show the user list
			Page pg = (Page)logic.getEntity(pid, currentuser.getSiteId());
			// If no author user is found, the current user's parent group is searched instead.
			Entity author = logic.getUser(pg.getAuthorId());
			if (author == null)
				author = currentuser;
			
			// The SortBean lives in the session, so the column and direction persist between
			// requests; only direction 1 passes true to getUsers.
			if (session.getAttribute("usersorter") == null) session.setAttribute("usersorter", new SortBean());
            SortBean sort = (SortBean)session.getAttribute("usersorter");
            User[] unsorted = logic.getUsers(author.getParentId(), sort.getSortedColumn(), sort.getSortDirection()==1);

			Vector an = new Vector();
			for (int i=0;i<unsorted.length;i++)
			{
				if (logic.hasAnyPermission(unsorted[i], 768L))
					an.add(unsorted[i]);
			}
			// Even without an editor, the page and XML part are still moved to state 1, and a
			// warning hint is shown instead of a list.
			if (an.size() == 0)
			{
				//No editors, set the state of the page and its XML part nevertheless
				Page tmp = logic.getPage(pid, currentuser.getSiteId(), language);
				XMLPart xml = logic.getXmlPart(tmp.getXMLID(), currentuser.getSiteId());
				xml.setState(1);
				logic.updateXmlPart(xml, currentuser.getSiteId(), currentuser.getId(), session.getId());
				tmp.setState(1);
				logic.updateData(tmp, currentuser.getSiteId(), currentuser.getId(), session.getId());
				session.setAttribute("hint",
									 new ErrorBoxBean(
										 cache.getString(locale, "errorbox.warning_title"),
										 cache.getString(locale, "errors.editornotfound")
									 )
				);

				return new Forward(session.getAttribute("cancelaction").toString());
			}
			if (an.size() == 1)
			{
				//Only one editor present, don't ask which one to select
				String[] uids = new String[1];
				// A single editor's id is turned into a string, for example 42 becomes "42", so it
				// goes through the same parsing in sendApprovalMail as ticked uids.
				uids[0] = ""+((User)an.get(0)).getId();
				sendApprovalMail(logic.getPage(pid, currentuser.getSiteId(), language), uids, new URL(request.getRequestURL().toString()));
				
				return new Forward(session.getAttribute("cancelaction").toString());
			}

			//If we are at this point, we have more than one editor. Let the user
			//choose one by showing the user list in selecteditors.jsp
			request.setAttribute("language", language);
			// The name comes from the entity loaded without a language, while the mails use the
			// language-specific page.
			request.setAttribute("pagename", pg.getName());

			return new Forward ("/jsp/selecteditors.jsp");
		}
		catch (Exception e)
		{
			// Any failure, including a bad pid or a failed mail, is logged and reported with one
			// generic hint.
			Log2.logError(getClass(), e);
			session.setAttribute("hint", new ErrorBoxBean(cache.getString(locale, "errorbox.warning_title"),
				cache.getString(locale, "errors.logicexception")));
			return new Forward(session.getAttribute("cancelaction").toString());
		}
	}

    /**
     * Send out the approval mails
     */
	private void sendApprovalMail(Page page, String[] recipientsraw, URL url)
		throws DatabaseException, CacheException
	{
		BundleCache cache = new BundleCache();
		logic.findSection(page.getParentId(), currentuser.getSiteId());
		for (int i=0;i<recipientsraw.length;i++)
		{
			// A non-numeric uid throws here, and the mails already sent to earlier recipients stay
			// sent.
			long recipientuid = new Long(recipientsraw[i]).longValue();
			User toUser = logic.getUser(recipientuid);
			// This local locale shadows the field so that each recipient gets texts in their own
			// language.
			Locale locale = toUser.getLocale();
			String message = cache.getString(locale, "mail.need_to_be_approved") + "<br><br>" +
				cache.getString(locale, "mail.name") + " " +
				logic.getPath(page.getId(), currentuser.getSiteId()) + "<br>" +
				cache.getString(locale, "mail.language") + " " +
				"<!--\"" + page.getLanguage() + "\"-->" +  "<br>" +
				"<br><a onclick='go(" + page.getId() + ")'>" + cache.getString(locale, "mail.action.go") + "</a> ";
			// Math.random() makes each link distinct; the whole target is encoded because it
			// becomes a query value of the login URL.
			String goURL = TextUtils.encodeUrlSafe("/jsp/viewedit.do?pid=" + page.getId() +
				"&sid=" + toUser.getSiteId() +
				"&r=" + Math.random() +
				"&language=" + page.getLanguage());
			String loginURL = url.getProtocol() + "://" + url.getHost() + ":" +
				((url.getPort() == -1)?url.getDefaultPort():url.getPort()) + FrontOffice.CONTEXT + "/jsp/start.do?redirafterlogin=" +
				goURL;
			// The placeholders are replaced from the innermost call outward: $user, $author,
			// $path, $language, then $url; $language becomes a display name, for example "de"
			// shown in an English locale gives "German".
			String ms = TextUtils.replaceAll(
				TextUtils.replaceAll(
					TextUtils.replaceAll(
						TextUtils.replaceAll(
							TextUtils.replaceAll(
								cache.getString(locale, "mail.approvepage"),
								"$user", toUser.getFirstName() + " " + toUser.getLastName()),
							"$author", logic.getAuthorName(page, toUser.getSiteId(), locale)),
						"$path", logic.getPath(page.getId(), currentuser.getSiteId())),
					"$language", new Locale(page.getLanguage(), "").getDisplayLanguage(locale)),
				"$url", loginURL);

                //Queue an event announcing this mail
                Content msgevent = new Content(currentuser.getId(), message, cache.getString(locale, "mail.need_to_be_approved"));
                // The recipient id is stored in the timestamp field, while the creation time goes
                // into createdAt.
                msgevent.setTimestamp(recipientuid);
                msgevent.setKind(1);
                msgevent.setCreatedAt((new Date()).getTime());
                logic.sendMessage(recipientuid, msgevent, currentuser.getSiteId(), true, false);

                //Send out a mail
                logic.sendNotification(msgevent.getAuthorName(), ms, recipientuid, true);
		}
	}
}
