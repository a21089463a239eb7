/*
 * Replaces the source list of the news-line module with the sections chosen in the "did"
 * parameters, each looked up for the user's site. Ids that are not sections, or whose parsing or
 * lookup throws, are skipped without a message. The new list is set on the module under "module"
 * and then copied onto the module under "editingmenu", which is stored back under that key. An
 * exception outside the per-id handling is logged and shown as a fixed message, and every path
 * ends on the news page with fromedit=true.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.news.NewsLineMain;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/**
 * Adds sources (sections) to the edited news line.
 */
public class CommitnewssourceAction extends Action {

	/**
	 * Logic reference.
	 */
	Engine logic = Engine.getInstance();

	@Override
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		EntityFormHandler formHandler = new EntityFormHandler();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		user.getLocale();

		try {
			NewsLineMain module = (NewsLineMain) session.getAttribute("module");
			String errorMessage = null;
			// With no "did" values the module gets an empty list.
			Vector temp = new Vector();
			String[] sources = request.getParameterValues("did");
			if (sources != null) {
				for (int i = 0; i < sources.length; i++) {
					try {
						// The entity is fetched twice, once for the section check and once to add
						// it.
						if (this.logic.getEntity(Long.parseLong(sources[i]), user.getSiteId()).isSection()) {
							temp.add(this.logic.getEntity(Long.parseLong(sources[i]), user.getSiteId()));
						}
					} catch (Exception nfex) {// we do not care about this exceptions

					}
				}
			}
			// The module in "module" receives the filtered list before it is copied onto the
			// editing module.
			module.setSource(temp);

			if (errorMessage != null) {
				request.setAttribute("errormsg", new ErrorMsgBean(errorMessage));
				NewsLineMain oldModule = (NewsLineMain) session.getAttribute("editingmenu");
				oldModule.setSource(module.getSource());
				session.setAttribute("editingmenu", module);
				return new Forward("/jsp/news.do?fromedit=true");
			} else {
				NewsLineMain oldModule = (NewsLineMain) session.getAttribute("editingmenu");
				// The editing module keeps its own object; only its source list is taken from the
				// module above.
				oldModule.setSource(module.getSource());
				session.setAttribute("editingmenu", oldModule);
			}
		} catch (Exception ex) {
			// Reached when, for example, no module is stored under one of the two keys; the error
			// is logged and a fixed message is put on the request.
			Log2.logError(this.getClass(), ex);
			request.setAttribute("errormsg", new ErrorMsgBean("Unable to save news sources."));
		}

		return new Forward("/jsp/news.do?fromedit=true");
	}
}
