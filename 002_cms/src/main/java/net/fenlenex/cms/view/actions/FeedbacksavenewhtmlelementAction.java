/*
 * Creates one new form element for the feedback questionnaire held in the session and splices its
 * generated HTML into the questionnaire code. A numeric parameter selects a type name from a fixed
 * table, and the type name selects the element class. The request parameters configure the
 * element, and the feedback module supplies its id and style. The updated questionnaire code is
 * written back to the module before the action forwards to the elements frame.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.feedback.FeedbackMain;
import net.fenlenex.cms.modules.feedback.htmlelements.CheckBoxHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.MenuHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.RadioButtonHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.SeparatorElement;
import net.fenlenex.cms.modules.feedback.htmlelements.TextAreaHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.TextFieldHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.TextHTMLElement;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Save new HTML element to questionnaire code
 */
public class FeedbacksavenewhtmlelementAction extends Action
{

    /**
     * Save new HTML element
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward for new element
     */
    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        HttpSession session = request.getSession();	//получаем сессию
        // The session attribute module must hold a FeedbackMain. It supplies element ids, styles,
        // the address book and the questionnaire code.
        FeedbackMain feedbackmain = (FeedbackMain) session.getAttribute("module");	//получаем модуль обратной связи
        String elementtype;
        // newelementtype is a position in this table, so 0 gives textfield and 7 gives
        // destinationaddress. Reordering the entries changes which element each index creates.
        String[] typetable = {"textfield","textarea","checkbox","text","separator","popupmenu","returnaddress","destinationaddress","subject","radiobutton"};

        // Without newelementtype the type defaults to textfield. A non-numeric value throws
        // NumberFormatException, and an index outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        if (request.getParameter("newelementtype") == null) elementtype = typetable[0];
        else {elementtype = typetable[new Integer(request.getParameter("newelementtype")).intValue()];}

        if (elementtype == null) {
            return new Forward("/jsp/feedback_ifr_htmlelements.jsp?r="+Math.random());
        }

        HTMLElement htmlElement;
        // Some type names share a class: returnaddress and subject become text fields, and
        // destinationaddress becomes a menu like popupmenu. Only the type name passed to the
        // constructor tells them apart.
        if (elementtype.equals(typetable[3])) htmlElement = new TextHTMLElement(feedbackmain.getIdHTMLElement(),elementtype); //TextHTMLElement
        else if (elementtype.equals(typetable[4])) htmlElement = new SeparatorElement(feedbackmain.getIdHTMLElement(),elementtype);   //Separator
        else if (elementtype.equals(typetable[0])) htmlElement = new TextFieldHTMLElement(feedbackmain.getIdHTMLElement(),elementtype); //TextFieldHTMLElement
        else if (elementtype.equals(typetable[1])) htmlElement = new TextAreaHTMLElement(feedbackmain.getIdHTMLElement(),elementtype);  //TextAreaHTMLElement
        else if (elementtype.equals(typetable[2])) htmlElement = new CheckBoxHTMLElement(feedbackmain.getIdHTMLElement(),elementtype);    //CheckBoxHTMLElement
        else if (elementtype.equals(typetable[5])) htmlElement = new MenuHTMLElement(feedbackmain.getIdHTMLElement(),elementtype); //MenuHTMLElement (poup menu)
        else if (elementtype.equals(typetable[6])) htmlElement = new TextFieldHTMLElement(feedbackmain.getIdHTMLElement(),elementtype);
        else if (elementtype.equals(typetable[8])) htmlElement = new TextFieldHTMLElement(feedbackmain.getIdHTMLElement(),elementtype);
        else if (elementtype.equals(typetable[9])) htmlElement = new RadioButtonHTMLElement(feedbackmain.getIdHTMLElement(),elementtype); 
        else if (elementtype.equals(typetable[7])) {
            HashMap addressbook = new HashMap();
            // Any run of CR and LF characters separates entries, so blank lines add nothing. Each
            // entry is split at the character with code 127 into key and value, and a repeated key
            // keeps the later value. An entry without that separator throws NoSuchElementException
            // after the earlier entries were read.
            StringTokenizer firststring = new StringTokenizer(request.getParameter("addressbook"),"\r\n");
            while(firststring.hasMoreTokens()) {
                StringTokenizer addressand = new StringTokenizer(firststring.nextToken(),new Character((char)127).toString());
                addressbook.put(addressand.nextToken(),addressand.nextToken());
            }
            feedbackmain.setAddressBook(addressbook);
            htmlElement = new MenuHTMLElement(feedbackmain.getIdHTMLElement(),elementtype); //MenuHTMLElement (poup menu)
        }
        else htmlElement = null;

        htmlElement.setConfiguration(request.getParameterMap());
        htmlElement.setElementStyle(feedbackmain.getStringStyle(htmlElement.getType()));
        // The questionnaire code changes only at the final set call, but for destinationaddress
        // the address book has already been replaced by then.
        String indicatenumber = (String)session.getAttribute("idofindicatedhtmlelement");
        String questionnairecode = feedbackmain.getQuestionnaireHtmlCode();
        questionnairecode = HTMLCodeProcessor.pasteHMLElementCode(indicatenumber, htmlElement.getElementHTMLCode(), questionnairecode);
        feedbackmain.setQuestionnaireHtmlCode(questionnairecode);

        // The random r parameter makes each forward URL different.
        return new Forward("/jsp/feedback_ifr_htmlelements.jsp?r="+Math.random());
    }

}
