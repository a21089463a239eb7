/*
 * Removes one HTML element from the questionnaire form code held by the session's "module" object,
 * stores the edited code back on it and shows the form builder page. The "id" parameter is passed
 * unchanged to HTMLCodeProcessor.deleteHTMLElement, which receives both the id string and the
 * current code.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.questionnaire.QuestionnaireMain;
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class DeletehtmlelementAction extends Action
{
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		QuestionnaireMain module = (QuestionnaireMain)session.getAttribute("module");
		
		String inner_code=module.getQuestionnaireHtmlCode();
		String strArrNo=request.getParameter("id");
		inner_code=HTMLCodeProcessor.deleteHTMLElement(strArrNo,inner_code);
		// The edited code replaces the old code on the module, so the next builder view renders
		// the reduced form.
		module.setQuestionnaireHtmlCode(inner_code);
		
		return new Forward("/jsp/questionnaireformbuilder.jsp");	
	}

}
