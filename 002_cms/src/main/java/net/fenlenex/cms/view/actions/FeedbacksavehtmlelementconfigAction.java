/*
 * Saves the settings submitted from an element's configuration dialog. The element being edited is
 * taken out of the session, configured with all request parameters, given the module's style for
 * its type, and its code is replaced in the module's questionnaire HTML. An optional "addressbook"
 * parameter replaces the module's address book.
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
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLElement;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class FeedbacksavehtmlelementconfigAction extends Action {

    /**
     * Synchronized on the action instance, so requests reaching this method on the same instance
     * run one at a time.
     */
    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        FeedbackMain feedbackmain = (FeedbackMain) session.getAttribute("module");
        HTMLElement element = (HTMLElement) session.getAttribute("htmlelement");
        // The element is removed at once, so a repeated submit finds null and leaves the
        // questionnaire code unchanged.
        session.removeAttribute("htmlelement");

// Modulspezifische Konfiguration
        if (request.getParameter("addressbook") != null) {
            HashMap book = new HashMap();
            // One entry per line, with CR and LF as separators. Because the tokenizer skips empty
            // tokens, CRLF pairs and blank lines produce no entries.
            StringTokenizer tokenizer = new StringTokenizer(request.getParameter("addressbook"), "\r\n");
            while (tokenizer.hasMoreTokens()) {
                // Character 127 separates key from value. A line without it throws
                // NoSuchElementException, and a repeated key keeps the later value.
                StringTokenizer replacer = new StringTokenizer(tokenizer.nextToken(), new Character((char) 127).toString());
                book.put(replacer.nextToken(), replacer.nextToken());
            }
            feedbackmain.setAddressBook(book);
        }
        if (element != null) {
            element.setConfiguration(request.getParameterMap());
// ElementStyle von der Hauptklasse bestimmen und der Elementklasse setzen
            element.setElementStyle(feedbackmain.getStringStyle(element.getType()));
            feedbackmain.setQuestionnaireHtmlCode(HTMLCodeProcessor.replaceHMLElementCode(element, feedbackmain.getQuestionnaireHtmlCode()));
            session.setAttribute("module", feedbackmain);
        }

        return new Forward("/jsp/feedback_ifr_htmlelements.jsp?r=" + Math.random());
    }
}
