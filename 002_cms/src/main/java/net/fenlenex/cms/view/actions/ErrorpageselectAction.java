/*
 * Makes the page posted as "id" the site's error page. The site record gets the new error page id,
 * the new page is flagged and a logger event is queued. The previously set page, if it is a
 * different page, is then unflagged. Failures in these steps are only logged, and the request then
 * returns to the action stored in session "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ErrorpageselectAction extends Action{

	public ErrorpageselectAction() {
		super();
	}

	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{

		long pageID = 0;
		Site site;
		HttpSession session = req.getSession();

		try{
			// A missing or unparsable id is logged and leaves pageID at 0, so the site is then
			// updated with error page id 0.
			pageID = Long.parseLong(net.fenlenex.cms.view.support.RequestViewHelper.getParameterIgnoreCase(req,"id"));
		}
		catch (NumberFormatException numberFormatExcept){
			Log2.logError(this.getClass(),numberFormatExcept);
		}

		User user = (User)session.getAttribute("user");
		Engine logicManager = Engine.getInstance();
		try{
			if ((site = logicManager.getSite(user.getSiteId()))!=null){
				try{

					// The old id is read before the site is changed because it is needed
					// afterwards to unflag the previous page.
					long oldPageID = site.getErrorPageId();
					// Set new errorPageId of site object
					site.setErrorPageId(pageID);
					// Update site in database
					logicManager.updateSite(site);

					// Set new property
					Page newSetPage = (Page)logicManager.getData(pageID, site.getId());
					if (newSetPage!=null){
						newSetPage.setErrorPage(true);
						logicManager.updateData(newSetPage,user.getSiteId(),user.getId(),session.getId());
						// Event 78 is queued with the new page's name and the site name.
						EventLog.queueLoggerEvent(
							78,
							user,
							new String[]{newSetPage.getName(),
						site.getName()});
					}

					// Exhaust old
					if (oldPageID!=0 && oldPageID!=pageID){
						Page oldSetPage = (Page)logicManager.getData(oldPageID, site.getId());
						if (oldSetPage!=null){
							oldSetPage.setErrorPage(false);
							logicManager.updateData(oldSetPage,user.getSiteId(),user.getId(),session.getId());
						}
					}
				}
				catch (Exception loginExcept){
					// An exception here stops the remaining steps, but updates already saved, such
					// as the site record, stay in place.
					Log2.logError(this.getClass(),loginExcept);
				}
			}
		}
		catch (DatabaseException dbExcept){
			Log2.logError(this.getClass(),dbExcept);
		}
		// The return target comes from the session, so "returnaction" must be set there for this
		// forward to be built.
		return new Forward(session.getAttribute("returnaction").toString());
	}
}
