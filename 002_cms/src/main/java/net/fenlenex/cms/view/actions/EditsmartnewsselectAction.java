/*
 * Appends the pages posted as repeated "did" parameters to the source list of the SmartNewsLine
 * bean in session "module". Each id is resolved through the Engine for the user's site. The bean
 * is then stored back and control forwards to the second selection page. Any exception leads to an
 * error forward that returns to the session's "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.smartnewsline.SmartNewsLine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * This action adds the pages posted with parameter "did"
 * to the source of the smart news line.
 *
 */
public class EditsmartnewsselectAction extends Action{

	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{

		Engine logicManager = Engine.getInstance();
		EntityFormHandler formHandler = new EntityFormHandler();

		HttpSession session = req.getSession();
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

		try{

			SmartNewsLine moduleBean = (SmartNewsLine)session.getAttribute("module");
			ArrayList pageList = moduleBean.getSource();

			// Add selected pages
			String[] selectedPageIDs = req.getParameterValues("did");

			if (selectedPageIDs!=null){
				long deletingPageID;
				for (int i=0; i<selectedPageIDs.length; i++){
					// A non-numeric id throws here and ends in the error forward; ids already read
					// have by then been appended to pageList.
					deletingPageID = Long.parseLong(selectedPageIDs[i]);
					// Each id is loaded with getData and appended in the posted order with no
					// duplicate check. Posting an id already in the source therefore adds it a
					// second time, so [5] with did=5 becomes [5,5].
					pageList.add(logicManager.getData(deletingPageID,user.getSiteId()));
				}
			}
			// Done.
			moduleBean.setSource(pageList);

			// Go to view
			String fileLocation = null;
			if (fileLocation!=null){
				req.setAttribute("errormsg", new ErrorMsgBean(fileLocation));
				session.setAttribute("module", moduleBean);
				return new Forward("/jsp/smartnewsline.do?fromedit=true");
			}
			// Go to view
			session.setAttribute("module", moduleBean);

		}
		catch (Exception e){
			Log2.logError(this.getClass(),e);
			BundleCache bundleCache = new BundleCache();
			// The error forward carries the localized message and the session "returnaction" value
			// as its return target, so that attribute must be set for this handler to complete.
			return new net.fenlenex.cms.view.controller.ErrorForward(req,bundleCache.getString(locale,"errors.resourcebaseexception"),session.getAttribute("returnaction").toString());
		}

		return new Forward("/jsp/smartnewsedit_select2.jsp");
	}
}
