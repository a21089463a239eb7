/*
 * Handles the buttons of the feedback settings form using the "mode" parameter. "preview" applies
 * all request parameters as module configuration and shows the generated preview HTML on the
 * preview link page. "builder" applies them and returns to the form builder. A missing or other
 * mode shows the preview page with empty HTML.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.feedback.FeedbackMain;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class FeedbackpreviewlinkAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        Object module = null;
        String code = "";
        String mode = request.getParameter("mode");
        // Prüft ob der aktuelle button eine einstellungsvorschau oder Rückkehr zur html erstellung anzeigen soll
        if (mode != null && mode.equals("preview")) {

            module = session.getAttribute("module");
            FeedbackMain feedbackmain = (FeedbackMain) module;
            Map parameters = request.getParameterMap();
            if (!parameters.isEmpty()) {
                feedbackmain.setConfiguration(parameters);
                code = feedbackmain.previewFeedBack();
            }
        }
        // This check is separate from the preview branch but cannot also match, because mode holds
        // only one value.
        if (mode != null && mode.equals("builder")) {
            module = session.getAttribute("module");
            FeedbackMain feedbackmain = (FeedbackMain) module;
            Map parameters = request.getParameterMap();
            if (!parameters.isEmpty()) {
                feedbackmain.setConfiguration(parameters);
                feedbackmain.previewFeedBack();
            }
            // The module is stored back under "module" before returning to the builder.
            session.setAttribute("module", feedbackmain);
            return new Forward("/jsp/feedbackformbuilder.jsp");
        }
        request.setAttribute("html", code);
        return new Forward("/jsp/feedbackpreviewlink.jsp");
    }
}
