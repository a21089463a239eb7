/*
 * Opens the questionnaire builder. When a "save" parameter is present and the session holds a
 * "module", the submitted parameters are applied to it first. Otherwise the module is left
 * unchanged and the page is still shown.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class QuestionnairebuilderAction extends Action {
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        AbstractModule form = (AbstractModule)request.getSession().getAttribute("module");
        if (request.getParameter("save")!=null && form!=null) {
            form.setConfiguration(request.getParameterMap());
        }
        return new Forward("/jsp/questionnairebuilder.jsp");
    }
}
