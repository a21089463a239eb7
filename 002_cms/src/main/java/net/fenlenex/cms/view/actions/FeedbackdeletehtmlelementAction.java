/*
 * Deletes the element named by the "id" parameter from the questionnaire HTML of the feedback
 * module stored in the session under "module", writes the changed code back to that module and
 * forwards to the form builder page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.feedback.FeedbackMain;
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class FeedbackdeletehtmlelementAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        FeedbackMain feedbackmain = (FeedbackMain) session.getAttribute("module");
        // The module object is changed in place, so it is not stored in the session again.
        feedbackmain.setQuestionnaireHtmlCode(HTMLCodeProcessor.deleteHTMLElement(request.getParameter("id"), feedbackmain.getQuestionnaireHtmlCode()));
        return new Forward("/jsp/feedbackformbuilder.jsp");
    }
}
