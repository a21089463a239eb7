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
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Action for displaying a message
 * The destination JSP page depends on the content of an attribute
 * named 'messagedirection'. If the attribute value equals 'in', an
 * attempt will be made to look for the message in the inbox table
 * then load the message text. When the message is loaded from the
 * database, the flag is set to read, if it is not already set.
 * An event / audit log entry is queued for this operation.
 * If the attribute value equals 'out', the message will be retrieved
 * from the outbox table.
 * If the message text contains the character sequence '\n', it is
 * replaced by <br>.
 */
public class MessagetextAction extends Action {

	private Engine logicFacade = Engine.getInstance();

	/**
	 * performs the required view operation for this action
	 * @param servlet
	 * @param request
	 * @param response
	 * @return forward String instance that defines the path where to forward to
	 * @throws IOException
	 * @throws ServletException
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		String givenid = request.getParameter("id");
		// -1 means no "id" was given. In that case nothing is loaded, and the page gets an empty
		// text and an empty language.
		long messageID = -1;
		if (givenid != null) {
			messageID = Long.parseLong(request.getParameter("id"));
		}
		String messagetext = "";
		String language="";
		if (messageID != -1) {
			Site acc = null;
			String messagetype = (String) session.getAttribute("messagedirection");
			try {
				acc = logicFacade.getSite(user.getSiteId());
				language=acc.getLanguage();
				Content msg = logicFacade.getMessage(user.getSiteId(), messageID, messagetype);
				// Only unread inbox messages are logged and marked read, so a later view of the
				// same message queues no events. The events are queued before saving, so a failing
				// save leaves them queued.
				if (messagetype.equals("in") && ! msg.isPublished()) {
					EventLog.queueModuleEvent(73, user.getSiteId(), msg.getId(), user.getId(), servlet.getServletContext().getRealPath("") , acc.getLanguage());
					EventLog.queueLoggerEvent(73, user, new String[] {msg.getAuthorName()});
					msg.setPublished(true);
					logicFacade.setReadSign(msg, user.getSiteId());
				}
				String message;
				if (msg.getKind()==1) {
					message=msg.getValue();
					String lan;
					try {
						// The language marker is replaced by that language's display name in the
						// user's locale. For example, <!--"de"--> becomes "German" for an English
						// locale. Any failure leaves the text unchanged.
						lan = TextUtils.substringBetween(message,"<!--\"","\"-->",1,1);
						//get language in native name
						message = TextUtils.replaceAll(message,"<!--\""+lan+"\"-->",(new Locale(lan)).getDisplayLanguage(user.getLocale()));
					} catch (Exception e) {}
				} else {
					// Other message types are sanitized before the <br> tags are inserted, so the
					// inserted tags are not touched by sanitizing.
					message=NameSanitizer.sanitize(msg.getValue());
				}
				StringBuffer tmp = new StringBuffer(message);
				int index=-1;

				// Search for LF and replace with <br>
				while ((index = tmp.indexOf("\n")) != -1) {
					tmp.delete(index, index + 1);
					tmp.insert(index, "<br>");
				}
				messagetext = tmp.toString();
				msg = null;
			} catch (DatabaseException e) {
				Log2.logError(getClass(), e);
				BundleCache resourceproxy = new BundleCache();
				String errortext = resourceproxy.getString(user.getLocale(), "errors.databaseexception");
				// The error page returns to the action stored in the session attribute
				// "returnaction".
				return new ErrorForward(request, errortext, session.getAttribute("returnaction").toString());
			}
		}
		// This holds the site language, not the language marker taken from the message.
		request.setAttribute("language",language);
		request.setAttribute("messagetext", messagetext);
		return new Forward("/jsp/messagetext.jsp");
	}
}
