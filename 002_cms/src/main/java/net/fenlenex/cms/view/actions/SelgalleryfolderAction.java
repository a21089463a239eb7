package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.gallery.GalleryMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Action handling the selection of a gallery folder from the tree
 *
 */
public class SelgalleryfolderAction extends Action {

	Engine logic = Engine.getInstance();
	BundleCache cache = new BundleCache("net.fenlenex.cms.modules.gallery.module");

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

		HttpSession session = request.getSession();
		String folderid = request.getParameter("sid");
		User user = (User)session.getAttribute("user");
		Locale locale = user.getLocale();

		//If this is the beginning, use the configuration for this
		if (folderid == null)
		{
			AbstractModule mod = (AbstractModule)session.getAttribute("module");
			mod.setConfiguration(request.getParameterMap());
			session.setAttribute("tree", new TreeBean("emptyActions", 1, TreeBean.RSMASK_EMPTY));
			session.setAttribute("submitaction", "selgalleryfolder.do");
			session.setAttribute("cancelaction", request.getContextPath() + mod.getConfigurationURL());
			request.setAttribute("heading", cache.getString(locale, "sectionselect") + " \"" + mod.getName() + "\"");

			return new Forward ("/jsp/section_select.jsp");
		}

		ResourceItem[] imgs = new ResourceItem[0];

		//If we have a folder ID, store it as the gallery section
		try {
			long fid = new Long(folderid).longValue();

			//Check the contents of the folder, and spit out a warning if the
			//folder contains something besides Images
			imgs = logic.getResourceItems(user.getSiteId(), fid, 0, 0);

			//Check if all items are images; show a warning if not.
			for (int i=0;i<imgs.length;i++)
			{
				if (imgs[i].getType().equals("image/jpeg") ||
					imgs[i].getType().equals("image/gif"))
					continue;
				session.setAttribute("hint", new ErrorBoxBean(
					cache.getString(locale, "hint.title"),
					cache.getString(locale, "hint.message")));
				break;
			}

			//Write the ID to the AbstractModule instance
			GalleryMain mod = (GalleryMain)session.getAttribute("module");
			mod.setSection(new Long(folderid));
			//Send us back to the module configuration
			return new Forward(mod.getConfigurationURL()); 
		}
		catch (NumberFormatException e) {
			throw new ServletException(e.getMessage());
		}
		catch (DatabaseException de) {
			throw new ServletException(de.getMessage());
		}
	}
}
