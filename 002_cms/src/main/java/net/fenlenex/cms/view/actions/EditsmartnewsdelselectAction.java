/*
 * Removes the pages whose ids arrive in the repeated "did" parameter from the source list of the
 * SmartNewsLine bean held in session "module". It then stores the bean back and forwards to the
 * second selection page. perform is synchronized on the action instance, so concurrent calls on
 * that instance run one at a time. Any exception is logged, and control still reaches the same
 * page.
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

import net.fenlenex.cms.kernel.Data;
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
 * This action is called when user select a set of pages for deleting.
 *
 */
public class EditsmartnewsdelselectAction extends Action{

	public synchronized Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{

		Engine logicManager = Engine.getInstance();
		EntityFormHandler formHandler = new EntityFormHandler();

		HttpSession session = req.getSession();
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

		try{

			SmartNewsLine moduleBean = (SmartNewsLine)session.getAttribute("module");
			ArrayList pageList = moduleBean.getSource();

			// Suppress Pages
			String[] selectedPageIDs = req.getParameterValues("did");

			if (selectedPageIDs!=null){
				for (int i=0; i<selectedPageIDs.length; i++){
					for(int z=0; z<pageList.size(); z++){
						// For each posted id, only the first matching entry is removed because of
						// the break, and ids not found are ignored. Example: source ids [5,7,5]
						// with did=5 become [7,5].
						if(((Data)pageList.get(z)).getId()==Long.parseLong(selectedPageIDs[i])){
							pageList.remove(z);
							break;
						}
					}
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
			// This catch also takes a NumberFormatException from a bad "did" value or a failure
			// from a missing module bean, after which the normal forward below is used.
			Log2.logError(this.getClass(),e);
			BundleCache bundleCache = new BundleCache();
		}
		return new Forward("/jsp/smartnewsedit_select2.jsp");
	}
}
