/*
 * Moves one element of the session feedback module's questionnaire HTML up or down, according to
 * the "id" and "direction" parameters, stores the new code on the module and forwards to the
 * element list page.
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

public class FeedbackmovehtmlelementAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        FeedbackMain feedbackmain = (FeedbackMain) session.getAttribute("module");
        String code = feedbackmain.getQuestionnaireHtmlCode();
        String id = request.getParameter("id");
        // Only "up" moves upward, and any other value moves down. A missing direction parameter
        // throws a NullPointerException.
        if (request.getParameter("direction").equals("up")) {
            code = HTMLCodeProcessor.moveHTMLElementUp(id, code);
        } else {
            code = HTMLCodeProcessor.moveHTMLElementDown(id, code);
        }
        feedbackmain.setQuestionnaireHtmlCode(code);
        // The random query value makes each forward URL differ.
        return new Forward("/jsp/feedback_ifr_htmlelements.jsp?r=" + Math.random());
    }
}
