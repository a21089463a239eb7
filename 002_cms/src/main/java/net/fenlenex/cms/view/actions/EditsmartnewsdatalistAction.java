/*
 * Lists the child entries of one section so pages can be picked as a smart news source. The
 * section id comes from the "id" request parameter or, when that is absent, from the Section
 * stored in the session under "curdir". The children fetched through the Engine singleton go into
 * the request as "list", and the section is stored back as "curdir" before control forwards to the
 * selection page. A database failure returns an error forward with a localized message instead.
 * Two private helpers turn a Data array into list beans, and the section helper filters entries by
 * a permission check.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PageListBean;
import net.fenlenex.cms.view.beans.SectionListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * List between a pair of screens:
 * - for selecting pages
 */

public class EditsmartnewsdatalistAction extends Action{

	private Engine logicManager;
	/**
	 * locale and session are rewritten on every perform call, and buildSectionListBeans reads
	 * both, so it depends on perform having run first for the current request.
	 */
	private Locale locale;
	private HttpSession session;

	public EditsmartnewsdatalistAction(){
		logicManager = Engine.getInstance();
	}

	/**
	 * It uses HttpSession.getAttribute("user") to obtain the User object
	 */
	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{
		BundleCache bundleCache = new BundleCache();
		session = req.getSession();

		// Get the attributes
		User sessionUser = (User) session.getAttribute("user");
		locale = sessionUser.getLocale();
		Locale cmsLocale;
		Data[] dataArray;

		// Get the current node
		String currentID = req.getParameter("id");
		long id;
		if (currentID==null){
			// Without an "id" parameter, the session must hold a Section under "curdir", or this
			// line fails.
			id = ((Section)session.getAttribute("curdir")).getId();
		}
		else {
			// A non-numeric id throws NumberFormatException here, outside the try block below.
			id = new Long(currentID).longValue();
		}

		try{

			dataArray = logicManager.getChildren(id,sessionUser.getSiteId());

			cmsLocale = new Locale(sessionUser.getLanguage(),"");
			PageListBean[] pageListBean = null;

			req.setAttribute("list",dataArray);

			// Storing the looked-up section as "curdir" makes the next request without an "id"
			// parameter list this same section again.
			session.setAttribute("curdir", logicManager.findSection(id, sessionUser.getSiteId()));
		}
		catch (DatabaseException dbExcept){
			bundleCache = new BundleCache();
			return new net.fenlenex.cms.view.controller.ErrorForward(req,bundleCache.getString(locale,"errors.databaseexception"));
		}
		return new Forward("/jsp/smartnewsedit_select.jsp");
	}

	/* ---------------------------------------------------------------------
	 * Private methods
	 * --------------------------------------------------------------------- */

	/*
	 * return PageListBeans[] array
	 */
	private PageListBean[] buildPageListBeans(Data[] dataArray, Locale locale, long conceptId) throws DatabaseException, CacheException{
		Vector list = new Vector();
		for (int i=0; i<dataArray.length; i++){
			// Each Data becomes one PageListBean, in the same order, and an empty array gives an
			// empty result.
			list.add(new PageListBean(dataArray[i],locale,conceptId));
		}
		return (PageListBean[])list.toArray(new PageListBean[0]);
	}

	/*
	 * return SectionListBeans[] array
	 */
	private SectionListBean[] buildSectionListBeans(Data[] dataArray, User user) throws DatabaseException,
		ResourceStoreException, CacheException {
			long user_id = user.getId();
			Vector list = new Vector();
			for (int i=0; i<dataArray.length; i++){
				// Security
				if (logicManager.hasPermission(dataArray[i],user_id,4194304L,user.getSiteId())){
					list.add(new SectionListBean(dataArray[i],new Locale(user.getLanguage(),"")));
				}
				else{
					BundleCache bundleCache = new BundleCache();
					session.setAttribute("hint",new ErrorBoxBean(bundleCache.getString(locale,"errorbox.warning_title"),bundleCache.getString(locale,"errors.not_can_read")));
				}
			}
			return (SectionListBean[])list.toArray(new SectionListBean[0]);
		}
}
