package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.modules.questionnaire.QuestionnaireMain;
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Move Questionnaire HTML Element
 */

public class MovehtmlelementAction extends Action {

    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return a <code>Forward</code> instance describing where and how
     * control should be forwarded.
     *
     * @param servlet The Servlet
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating
     * @return Next controller to which forward to
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
       // The questionnaire being edited is the session "module" attribute. It is changed in place,
       // so the move affects only that session object.
       QuestionnaireMain questionnaire = ((QuestionnaireMain) request.getSession().getAttribute("module"));
       String html = questionnaire.getQuestionnaireHtmlCode();
       String id = request.getParameter("id");
       String direction =  request.getParameter("direction");
       String result = "";
       // Only the exact value "up" moves the element up; any other value moves it down. A missing
       // "direction" parameter throws NullPointerException.
       if (direction.equals("up")) {         
         result = HTMLCodeProcessor.moveHTMLElementUp(id, html);         
       } else {         
         result = HTMLCodeProcessor.moveHTMLElementDown(id, html);         
       }
       // The reordered HTML replaces the whole stored questionnaire code, not just the moved
       // element.
       questionnaire.setQuestionnaireHtmlCode(result);
       
       return (new Forward("/jsp/ques_ifr_htmlelements.jsp"));    
    }    
  
}
