/*
 * Changes the sort column of the message list kept in the session under "messagefilter", then
 * sends the user back to the message list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * <p>Name: ChangemessagesortdirAction</p>
 * <p>Description:This class changes sort order</p>
 */
public class ChangemessagesortdirAction extends Action
{

	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{

		// Get web-objects
		HttpSession session = request.getSession();
		// getting form fields
		Integer col = new Integer(request.getParameter("col"));
		// The bean is created on first use with the arguments 3 and 2, so later requests in the
		// same session adjust that same bean.
		if (session.getAttribute("messagefilter") == null) session.setAttribute("messagefilter", new SortBean(3,2));
		SortBean filterBean = (SortBean) session.getAttribute("messagefilter");
		// A missing or non-numeric col has already thrown NumberFormatException above, and this
		// method does not catch it.
		filterBean.changeSortColumn(col.intValue());
		return new Forward("/jsp/messagelist.do");
	}

}
