/*
 * Loads the children of one section for the smart menu selection page and records that section as
 * the session's current directory. The section id comes from the "id" parameter or from the
 * Section in "curdir". The children go into the request as "list" and the user is forwarded to
 * smartmenuselect.jsp, or to a localized error page on a DatabaseException. The private helpers
 * wrap Data entries in list beans.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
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
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class EditsmartmenudatalistAction extends Action
{
	private Engine dataManager = Engine.getInstance();

	private Locale locale;

	/**
	 * Set by perform and read, together with locale, by toSectionListBeans for its warning, so
	 * that helper relies on perform having run on this instance.
	 */
	private HttpSession session;

	public EditsmartmenudatalistAction()
	{
		super();
	}

	public Forward perform(HttpServlet httpServlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		Data[] list;
		User user;
		long section;
		Locale sitelocale;
		BundleCache resources = new BundleCache();

		session = request.getSession();
		user = (User)session.getAttribute("user");
		locale = user.getLocale();

		String strSection = request.getParameter("id");
		if(strSection == null)
		{
			// Get current dir
			section = ((Section)session.getAttribute("curdir")).getId();
		}
		else
		{
			// A non-numeric id makes new Long throw NumberFormatException, which the
			// DatabaseException handler below does not catch.
			section = (new Long(strSection)).longValue();
		}

		try
		{
			list = dataManager.getChildren(section, user.getSiteId());

			sitelocale = new Locale(user.getLanguage(),"");
			request.setAttribute("list", list);
			// Storing the section as "curdir" lets a later request without "id" list the same
			// section again.
			session.setAttribute("curdir", dataManager.findSection(section, user.getSiteId()));
		}
		catch(DatabaseException de)
		{
			BundleCache errorResources = new BundleCache();
			return new ErrorForward(request, errorResources.getString(locale,"errors.databaseexception"));
		}

		return new Forward("/jsp/smartmenuselect.jsp");
	}

	private PageListBean[] toPageListBeans(Data[] datas, Locale locale, long siteid) throws DatabaseException, CacheException
	{
		ArrayList alreturn = new ArrayList();
		for(int i=0; i < datas.length; i++)
		{
			alreturn.add(new PageListBean(datas[i],locale, siteid));
		}
		return (PageListBean[])alreturn.toArray(new PageListBean[0]);
	}

	/**
	 * Keeps an entry only if Engine.hasPermission accepts it for the user, the site and the fixed
	 * value 4194304L, and each refusal overwrites the session "hint". No exception is caught here,
	 * so one failing entry ends the whole conversion.
	 */
	private SectionListBean[] toSectionListBeans(Data[] datas, User user) throws DatabaseException, ResourceStoreException,CacheException
	{
		Vector alreturn = new Vector();
		for(int i=0; i < datas.length; i++)
		{
			if(dataManager.hasPermission(datas[i],user.getId(),4194304L, user.getSiteId()))
			{
				alreturn.add(new SectionListBean(datas[i], new Locale(user.getLanguage(),"")));
			}
			else
			{
				BundleCache resources = new BundleCache();
				session.setAttribute("hint",new ErrorBoxBean(resources.getString(locale,"errorbox.warning_title"),
					resources.getString(locale,"errors.not_can_read")));
			}
		}
		return (SectionListBean[])alreturn.toArray(new SectionListBean[0]);
	}
}
