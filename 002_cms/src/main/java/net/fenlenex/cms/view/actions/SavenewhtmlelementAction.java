/*
 * Creates a new questionnaire HTML element of the type named in the "newelementtype" parameter,
 * configures it from the posted form, and styles it from the questionnaire module. Its markup is
 * then pasted into the module's questionnaire HTML at the position given by the session attribute
 * "idofindicatedhtmlelement", and the result is stored back on the module. Without the parameter
 * nothing changes. Every request ends on the element-list page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.questionnaire.QuestionnaireMain;
import net.fenlenex.cms.modules.questionnaire.htmlelements.CheckBoxHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.MenuHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.SeparatorElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.TextAreaHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.TextFieldHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.TextHTMLElement;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SavenewhtmlelementAction extends Action{

    public SavenewhtmlelementAction() {
    }

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
        throws IOException, ServletException
    {
        HttpSession httpsession = httpservletrequest.getSession();
        // The "module" session attribute must hold a QuestionnaireMain, which supplies the new
        // element's id, its style and the markup being edited.
        QuestionnaireMain module = (QuestionnaireMain)httpsession.getAttribute("module");
        String elementtype = httpservletrequest.getParameter("newelementtype");
        // A missing "newelementtype" parameter skips creation entirely and just shows the list
        // again.
        if(elementtype != null)
        {
            HTMLElement httpelement = null;
            // Maps each of six type strings (text, separator, textfield, textarea, checkbox,
            // popupmenu) to its element class. Each element gets an id from
            // module.getIdHTMLElement() and keeps the type string. The type must be one of these
            // six, since no other branch assigns the element.
            if(elementtype.equals("text"))
                httpelement = new TextHTMLElement(module.getIdHTMLElement(), elementtype);
            else
            if(elementtype.equals("separator"))
                httpelement = new SeparatorElement(module.getIdHTMLElement(), elementtype);
            else
            if(elementtype.equals("textfield"))
                httpelement = new TextFieldHTMLElement(module.getIdHTMLElement(), elementtype);
            else
            if(elementtype.equals("textarea"))
                httpelement = new TextAreaHTMLElement(module.getIdHTMLElement(), elementtype);
            else
            if(elementtype.equals("checkbox"))
                httpelement = new CheckBoxHTMLElement(module.getIdHTMLElement(), elementtype);
            else
            if(elementtype.equals("popupmenu"))
                httpelement = new MenuHTMLElement(module.getIdHTMLElement(), elementtype);
            // Element settings come from all posted parameters, including "newelementtype" itself.
            httpelement.setConfiguration(httpservletrequest.getParameterMap());
            httpelement.setElementStyle(module.getStringStyle(httpelement.getType()));
            // Id of the element chosen in the editor, passed to the paste step to place the new
            // markup relative to it.
            String idelementup = (String)httpsession.getAttribute("idofindicatedhtmlelement");
            String code = module.getQuestionnaireHtmlCode();
            // Combines that id, the new element's markup and the current questionnaire markup into
            // the updated markup.
            String newcode = HTMLCodeProcessor.pasteHMLElementCode(idelementup, httpelement.getElementHTMLCode(), code);
            module.setQuestionnaireHtmlCode(newcode);
        }
        return new Forward((new StringBuilder()).append("/jsp/ques_ifr_htmlelements.jsp").toString());
    }
}
