/*
 * Previews or edits the questionnaire module stored in the session under "module". Mode "builder"
 * applies any submitted parameters, stores the module back and forwards to the form builder. Every
 * other request applies a non-empty parameter map and renders the preview HTML, which
 * questionnairepreview.jsp receives as "html".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.questionnaire.QuestionnaireMain;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class PreviewquestionnairebannerAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        QuestionnaireMain q = null;
        String mode = request.getParameter("mode");
        Map map = null;
        String html = "";
        // Preview mode configures the module without checking for an empty map. Execution then
        // continues into the general path below, which applies a non-empty map again and renders a
        // second time.
        if (mode!=null && mode.equals("preview")) {
            map = request.getParameterMap();            
            q = (QuestionnaireMain)session.getAttribute("module");
            q.setConfiguration(map);
            html = q.previewQuestionnaire();
        }
        if (mode!=null && mode.equals("builder")) {
            q = (QuestionnaireMain)session.getAttribute("module");
            map = request.getParameterMap();
            if (!map.isEmpty()) {
                q.setConfiguration(map);
            }
            session.setAttribute("module",q);
            return new Forward(
                "/jsp/questionnaireformbuilder.jsp?r="+Math.random()
            );
        }
        // Precondition: "module" must hold a QuestionnaireMain. When parameters are present, a
        // missing module throws on null here.
        q = (QuestionnaireMain)session.getAttribute("module");
        map = request.getParameterMap();
        if (!map.isEmpty()) {
            q.setConfiguration(map);
            html = q.previewQuestionnaire();
        }
        request.setAttribute("html",html);
        return new Forward("/jsp/questionnairepreview.jsp");
    }

}
