/*
 * Prepares the resource upload dialog. It stores a new TreeBean built from "emptyActions", 1 and
 * TreeBean.RSMASK_EMPTY under "tree", and records "/jsp/resourceslist.do" as "iframereturn". It
 * then forwards to the dialog page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class DialoguploadresourceAction extends Action {

	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession();
		
		// A new bean is created on every call, so any tree left in the session by an earlier
		// dialog is replaced.
		session.setAttribute("tree", new TreeBean("emptyActions", 1, TreeBean.RSMASK_EMPTY));
		session.setAttribute("iframereturn", "/jsp/resourceslist.do");
		return new Forward("/jsp/dialoguploadresource.jsp");
	}

}
