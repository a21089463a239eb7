/*
 * Applies the posted form values to the HTML element stored in the session as "htmlelement",
 * restyles it for its type from the questionnaire module, and splices its regenerated markup into
 * the module's questionnaire HTML. The element is removed from the session before it is used, so
 * each stored element is applied at most once. Every request ends on the element-list page.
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
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SavehtmlelementconfigAction extends Action{

    public SavehtmlelementconfigAction() {
    }

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
        throws IOException, ServletException
    {
        HttpSession httpsession = httpservletrequest.getSession();
        // The "module" session attribute must hold a QuestionnaireMain here, or the cast fails.
        QuestionnaireMain module = (QuestionnaireMain)httpsession.getAttribute("module");
        HTMLElement httpElement = (HTMLElement)httpsession.getAttribute("htmlelement");
        // Removed before the null check, so a repeated submit finds no element and leaves the
        // markup as it was.
        httpsession.removeAttribute("htmlelement");
        if(httpElement != null)
        {
            httpElement.setConfiguration(httpservletrequest.getParameterMap());
            httpElement.setElementStyle(module.getStringStyle(httpElement.getType()));
            // Builds new questionnaire markup from the element and the current markup, then
            // replaces the stored markup with it.
            String code = HTMLCodeProcessor.replaceHMLElementCode(httpElement, module.getQuestionnaireHtmlCode());
            module.setQuestionnaireHtmlCode(code);
        }
        return new Forward((new StringBuilder()).append("/jsp/ques_ifr_htmlelements.jsp").toString());
    }
}
