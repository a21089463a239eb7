/*
 * Puts an empty "languages" array on the request and forwards to the module language list page, so
 * that page always shows an empty list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ModulelanguagelistAction extends Action
{

	public Forward perform(HttpServlet servlet,HttpServletRequest request,HttpServletResponse response)
							   throws IOException,ServletException{
		
		request.setAttribute("languages", new String[0]);	
		return new Forward("/jsp/module_languages_list.jsp");
		
	}
	
}
