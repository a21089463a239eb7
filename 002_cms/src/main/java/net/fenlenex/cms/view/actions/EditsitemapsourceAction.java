/*
 * Prepares a SiteMap module for source editing. The module in session "module" is reused, or
 * created when absent, and the request's full parameter map is applied as its configuration. The
 * same object is stored as "module" and "editingmenu", a clone as "editingmenuforcancel", and a
 * new TreeBean as "tree" before forwarding to sitemapeditsource.jsp.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.sitemap.SiteMap;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditsitemapsourceAction extends Action
{
	private Engine dataManager = Engine.getInstance();

	public EditsitemapsourceAction()
	{
		super();
	}

	public Forward perform(HttpServlet httpServlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		Locale locale;

		User user = (User)session.getAttribute("user");
		locale = user.getLocale();

		SiteMap module = (SiteMap)session.getAttribute("module");
		if(module == null)
			module = new SiteMap();
		module.setConfiguration(request.getParameterMap());
		BundleCache resources = new BundleCache();
		session.setAttribute("module", module);
		/* MENU SOURCE EDITING INITIALIZATIONS */
		module.setSource(module.getSource());
		// Stores the original menu for restoring in case an operation is cancelled
		session.setAttribute("editingmenu",module);
		// The clone is taken after the configuration and source are set, so the copy kept for
		// cancelling already holds this request's parameters.
		session.setAttribute("editingmenuforcancel",(SiteMap)module.clone());
		// Create Tree Object
		session.setAttribute("tree",new TreeBean("smartmenuActions",1, TreeBean.RSMASK_EMPTY));

		// Redirect to menu source editor
		return new Forward("/jsp/sitemapeditsource.jsp");
	}
}
