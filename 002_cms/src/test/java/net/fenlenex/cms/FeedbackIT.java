/*
 * Drives a feedback module end to end against one installed server, which is started for the class
 * and stopped after it. A site admin creates the module, adds, edits, moves and deletes form
 * elements, saves the settings and places the module in a published page. A visitor then submits
 * once with the message empty and once in full, and the test checks the page texts and the one
 * mail the test mail server receives.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * A feedback form built on its screens (fields added, changed, moved and deleted), placed in the
 * template of a page; a visitor who leaves a required field empty gets the form's message, and a
 * full submission reaches the recipient chosen from the address book with the values entered.
 */
public class FeedbackIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("feedback");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void formMailedToTheChosenAddress() throws Exception {
        Browser admin = cms.siteAdmin("fred", "fred-pw");
        assertTrue(admin.get("/jsp/createmodule.do?type=feedback").body.contains("name=\"sendingOkText\""));
        // Name/value pairs for the module settings. The same array is posted again when the module
        // is saved, and concat extends it for the preview link.
        String[] settings = {"name", "Contact", "sendingOkText", "Thank you", "sendingFailedText", "Not sent",
            "requiredText", "Please fill in the fields marked"};
        assertTrue(admin.post("/jsp/feedbackpreviewlink.do", concat(settings, "mode", "builder"))
            .body.contains("feedback_ifr_htmlelements.jsp"));
        admin.get("/jsp/feedback_ifr_htmlelements.jsp");
        admin.post("/jsp/feedbacksavenewhtmlelement.do", "newelementtype", "6", "name", "returnaddress",
            "inscription", "Your e-mail", "value", "", "maxlength", "", "class_textfield", "", "__required", "on");
        admin.post("/jsp/feedbacksavenewhtmlelement.do", "newelementtype", "1", "inscription", "Message",
            "rows", "4", "class_textarea", "", "__required", "on");
        Page list = admin.post("/jsp/feedbacksavenewhtmlelement.do", "newelementtype", "7", "name",
            "destinationaddress", "inscription", "To", "class_popupmenu", "", "optionsoflist", "Sales\nSupport",
            "addressbook", "Sales\u007fsales@example.org\nSupport\u007fsupport@example.org");
        assertTrue(list.body, list.body.contains("Recipient") && list.body.contains("Your e-mail"));
        // Element 4 is the field the visitor later fills as m<mid>_4 with the message text, so its
        // new inscription "Your message" is what the published form shows.
        admin.get("/jsp/feedback_ifr_htmlelements.jsp?id=4");
        admin.post("/jsp/feedbacksavehtmlelementconfig.do", "inscription", "Your message", "rows", "6",
            "class_textarea", "", "__required", "on");
        admin.get("/jsp/feedbackmovehtmlelement.do?id=1&direction=down");
        list = admin.get("/jsp/feedbackdeletehtmlelement.do?id=2");
        list = admin.get("/jsp/feedback_ifr_htmlelements.jsp");
        assertFalse(list.body, list.body.contains("something"));
        assertTrue(list.body, list.body.indexOf("Your message") < list.body.indexOf("A kind of heading"));
        admin.post("/jsp/feedbacksavenewhtmlelement.do", "newelementtype", "2", "inscription",
            "Call me once the order is checked", "value", "call", "class_checkbox", "");
        admin.post("/jsp/savemoduleconfiguration.do", settings);
        // The module table belongs to one site and is named "_" plus the id of the site whose url
        // is localhost.
        String mid = cms.queryString("select ID from _" + cms.queryString("select ID from site where url = 'localhost'")
            + "_module where type = 'feedback'");

        // The HTML comment that carries the module id marks where the published page places the
        // form.
        cms.publishedPage(admin, "contact", "<html><body><h1>Write to us</h1><!-- module id=\"" + mid + "\" --></body></html>");
        Browser visitor = cms.newBrowser();
        Page page = visitor.get("/en/contact");
        assertTrue(page.body, page.body.contains("Your message") && page.body.contains("<option value=\"Support\">"));
        assertTrue(page.body, page.body.contains("value=\"call\" >"));
        // With (?s) the dot also matches line breaks, so the whole body is replaced by the
        // captured redirect.do action, which is then put under /en/.
        String action = "/en/" + page.body.replaceAll("(?s).*action=\"(redirect.do[^\"]*)\".*", "$1");
        // Field names are "m", the module id, "_" and the element's name or id, so for module 3
        // the return address is m3_returnaddress. The message field is left empty here.
        Page missing = visitor.post(action, "m" + mid + "_destinationaddress", "Support", "m" + mid + "_4", "",
            "m" + mid + "_returnaddress", "ann@example.org");
        assertTrue(missing.body, missing.body.contains("Please fill in the fields marked"));
        assertEquals(0, cms.mail().getReceivedMessages().length);
        Page sent = visitor.post(action, "m" + mid + "_destinationaddress", "Support", "m" + mid + "_4",
            "Where is my order?", "m" + mid + "_returnaddress", "ann@example.org");
        assertTrue(sent.body, sent.body.contains("Thank you"));
        // Waits up to 5000 ms for one message before reading it.
        assertTrue(cms.mail().waitForIncomingEmail(5000, 1));
        MimeMessage mail = cms.mail().getReceivedMessages()[0];
        assertEquals("support@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("ann@example.org", mail.getFrom()[0].toString());
        assertTrue(String.valueOf(mail.getContent()).contains("Where is my order?"));
    }

    private static String[] concat(String[] a, String... b) {
        // The result holds a's entries followed by b's, so the 8 settings plus "mode" and
        // "builder" give 10 entries.
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
