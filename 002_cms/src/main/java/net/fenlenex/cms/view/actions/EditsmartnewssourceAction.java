/*
 * Applies the posted form parameters to the SmartNewsLine bean in session "module", creating a new
 * bean when none is there. It then prepares the session for the source editing screen: the same
 * bean is stored as "editingmenu", a clone of it as "editingmenuforcancel", and a tree bean plus
 * an iframe return path that points at the data list action.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.modules.smartnewsline.SmartNewsLine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditsmartnewssourceAction extends Action
{
	public EditsmartnewssourceAction()
	{
	; // Empty
	}

	public Forward perform(HttpServlet serv, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		HttpSession session = req.getSession();
		((User)session.getAttribute("user")).getLocale();

		// apply the posted form parameters to the module bean
		SmartNewsLine moduleBean = (SmartNewsLine)session.getAttribute("module");
		if (moduleBean==null) {
			moduleBean = new SmartNewsLine();
		}
		// setConfiguration receives the whole request parameter map, so every posted form field
		// reaches the bean at once.
		moduleBean.setConfiguration(req.getParameterMap());

		new BundleCache();
		session.setAttribute("module", moduleBean);

		SmartNewsLine smartNewsBean = moduleBean;

		smartNewsBean.setSource(moduleBean.getSource());

		session.setAttribute("editingmenu",smartNewsBean);
		// The clone is taken after the form values were applied, so a cancel can go back to this
		// state while "module" and "editingmenu" keep sharing one live bean.
		session.setAttribute("editingmenuforcancel", smartNewsBean.clone());
		session.setAttribute("tree",new TreeBean("smartnewsActions", 1, TreeBean.RSMASK_EMPTY));
		// The iframe return path is the action that lists a section's children for picking source
		// pages.
		session.setAttribute("iframereturn", "/jsp/editsmartnewsdatalist.do");

		Forward forward = new Forward("/jsp/smartnewsedit_source.jsp");
		return forward;
	}
}
