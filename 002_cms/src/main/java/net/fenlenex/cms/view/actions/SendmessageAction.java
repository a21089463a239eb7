package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.author.DisplayNameResolver;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * Send a message to all selected users
 *
 */
public class SendmessageAction extends Action {

    /**
     * Instantiate a logic access object
     */
    Engine logic = Engine.getInstance();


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

        //Get the user
        User user = (User)session.getAttribute("user");

        //Collect all parameters
        String theme = request.getParameter("theme");
        String message = request.getParameter("messagetext");
        String[] recipients = request.getParameterValues("ad");

        //Queue a number of event messages
        long siteID = user.getSiteId();
		Site site = null;
        try {
			site = logic.getSite(siteID);
		}
		catch (DatabaseException de) {
			//May not happen
			Log2.logError(getClass(), de);
			String errorMessage = cache.getString(user.getLocale(), "errors.databaseexception");
			return new ErrorForward(request, errorMessage, session.getAttribute("returnaction").toString());
		}

        try
        {
            if (recipients != null)  //Safety first
                for (int i=0;i<recipients.length;i++)
                {
                    try
                    {
                        Content msgevent = new Content(user.getId(), message, theme);
                        msgevent.setKind(2);
						msgevent.setPublished(true);
                        long targetID = Long.parseLong(recipients[i]);
                        msgevent.setTimestamp(targetID);
                        msgevent.setCreatedAt(System.currentTimeMillis());
						int id = 77;
						EventLog.queueModuleEvent(id, siteID, logic.sendMessage(targetID, msgevent, siteID, false, false).getId(), user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
						EventLog.queueLoggerEvent(id, user,
											new String[] { msgevent.getAuthorName(), new DisplayNameResolver().getDisplayName(msgevent.getTimestamp(), siteID)});
	
                    }
                    catch (CacheException e)
                    {
                        //do nothing - skip posting this users
                    }
                    catch (NumberFormatException e)
                    {
                        //don't do anything
                    }
                }
        }
        catch (DatabaseException de)
        {
			Log2.logError(getClass(), de);
            //Show the database error
            String errorMessage = cache.getString(user.getLocale(), "errors.databaseexception");
            return new ErrorForward(request, errorMessage, session.getAttribute("returnaction").toString());
		}


        return new Forward("/jsp/inmessages.do");
    }
}
