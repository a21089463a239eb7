package net.fenlenex.cms.modules.sendtofriend;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.MessagingException;

import jregex.Matcher;

import net.fenlenex.cms.common.mail.MailSender;
import net.fenlenex.cms.common.mail.MailService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

/**
 * This class represents module that send page to friend
 *
 */
public class SendToFriend extends AbstractModule implements DisabledInStandard {
    /* Base name for resource-bundle of module */

    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.sendtofriend.module";
    /* Type of messages that will be processed by the module */
    private int[] messages = new int[0];
    /* Sending modes of module */
    public static final String SEND_PAGE = "page";
    public static final String SEND_LINK = "link";
    /* Some default parameters of module */
    private String selectedMode = SEND_LINK;
    private String title = "Send to friend";
    private String buttonTitle = "send";
    private String inputTitle = "e@mail";
    private String fromAddress = "";
    private String subject = "subscribe";
    private String descrLink = "cool link \n";
    private String widthTable = "0";

    /**
     * Creates the send-to-friend module
     */
    public SendToFriend() {
        super();

        setName("newSendToFriend ");
    }

    /**
     * Customize the send-to-friend module
     *
     * @param params - parameters of the send-to-friend from configurator
     */
    public void setConfiguration(Map params) {

        /* Extract name of module */
        Map param = new HashMap();
        if (params != null) {
            param.putAll(params);
        }
        try {
            setName(
                    NameSanitizer.sanitize(((String[]) params.get("name"))[0]));
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract required mode */
        try {
            setSelectedMode(((String[]) params.get("select"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract title of button */
        try {
            setButtonTitle(((String[]) params.get("button"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* if required mode: link */
        try {
            if (selectedMode.equals(SendToFriend.SEND_LINK)) {
                setDescrLink(((String[]) params.get("link"))[0]);
            }
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract sender's address */
        try {
            setFromAddress(((String[]) params.get("email"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract title of insert form's input */
        try {
            setInputTitle(((String[]) params.get("input"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract subject of message */
        try {
            setSubject(((String[]) params.get("subject"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract title of module */
        try {
            setTitle(((String[]) params.get("title"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        /* Extract width of module */
        try {
            setWidthTable(((String[]) params.get("width"))[0]);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        setParamsMap(param);
    }

    /**
     * Return types of message to process by the module
     *
     * @return integer-array of types of processed message
     */
    public int[] getListenerMessage() {
        return messages;
    }

    /**
     * Receive message from the logic
     *
     * @param type - type of message
     * @param sourceId - message was received from this source
     * @param objectId - message was received from this object of the source
     * @param message - message for processing
     */
    public void notify(int type, long sourceId, long objectId, String message) {
    }

    /**
     * Interaction with module
     *
     * @param values - the set of parameters of interaction
     * @param pageId - identificator of page from get the module be called
     * @param language - language that was set
     * @return HTML-result of the module
     */
    public String execute(Map values, long pageId, String language) {

        /* Create temporary variable */
        String body = "";
        /* Create the recipients variable */
        String recipient = "";
        /* Create the dates variable */
        String dates = "";
        /* If from the html-form get recipient */
        if (!values.isEmpty() && values.containsKey("email")) {
            recipient = ((String[]) values.get("email"))[0];
            /* If the site-page required to send */
            if (selectedMode.equals(SendToFriend.SEND_PAGE)) {
                sendPage(recipient, pageId, language);
            }
            /* If the link required to send */
            if (selectedMode.equals(SendToFriend.SEND_LINK)) {
                if (values.containsKey("link")) {
                    String link = ((String[]) values.get("link"))[0];
                }
                /* Send the site-page link */
                sendLink(recipient, pageId, language);
            }
        }
        /* Create html-code of the module */
        body = "<table cellspacing=\"0\" cellpadding=\"5\" border=\"0\" " + "width=\"" + widthTable + "\">";
        body +=
                "<form action=\"redirect.do?sid=" + getSiteId() + "&site_language=" + language + "&pid=" + pageId + "\" method=\"post\" " + "name=\"" + encodeParameter("sendtofriend") + "\">";
        body += "<tr><td colspan=\"2\">" + NameSanitizer.sanitize(title) + "</td></tr>";
        body += "<tr><td>" + "<input name=\"" + encodeParameter("email") + "\" " + "align=\"left\"" + " type=\"text\" value=\"" + inputTitle + "\"></td>";
        body +=
                "<td><input name=\"button\" align=\"left\" type=\"submit\"" + "value=\"" + buttonTitle + "\"> " + "</td>" + "</tr>";
        body += "<input name=\"" + encodeParameter("link") + "\" type=\"hidden\">";
        body += "</form>";
        body += "<script>";
        body += "  document." + encodeParameter("sendtofriend") + "." +
                /* Create the script for creation of the link of the module */
                encodeParameter("link") +
                ".value = window.location </script>";
        body += "</table>";

        return body;
    }

    /**
     * Return the language-resource of module
     *
     * @param language - language of the resource
     * @return resource bundle
     */
    protected ResourceBundle getResourceBundle(String language) {
        return ResourceBundle.getBundle(RESOUCE_BASE,
                new Locale(language, ""));
    }

    /**
     * Send link to page
     *
     * @param recipient - recipient of the message
     * @param pageId - sent page
     * @param language - language-resource
     */
    private void sendLink(String recipient, long pageId, String language) {
        Engine engine = Engine.getInstance();
        String url = "";
        try {
            url = engine.getEntityUrl(pageId, getSiteId(), language);
            url = "http://"+engine.getSite(getSiteId()).getURL() + url;
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            return;
        }
        Site site;
        try {
            site = engine.getSite(getSiteId());
        } catch (DatabaseException e) {
            Log2.logError(this.getClass(), e);
            return;
        }
        try {
            MailSender sender = new MailSender(site);
            sender.send(fromAddress, recipient, subject, descrLink + "\n" + url);
        }catch (MessagingException e) {
            Log2.logError(this.getClass(), e);    
        }
    }

    /**
     * Send page
     *
     * @param recipient - recipient of the message
     * @param pageId - sent page
     * @param language - language-resource
     */
    private void sendPage(String recipient, long pageId, String language) {
        Engine engine = Engine.getInstance();
        MailService mailService = new MailService();
        String[] recipients = {recipient};
        mailService.sendPageMail(pageId, getSiteId(), language, recipients, getSubject(),
                getFromAddress());
    }

    /**
     * Get resources from html content throught inner sending mechanism.
     *
     * @param html - content that can contains inner resources
     * @param imageNumb - index of image that will be used as parameter inviting
     * in cache method of the mail sender class.
     * @param resourceStreams - vector of the resource streams. Resource streams
     * are streams of one single resource which correspond to some kind of identifier
     * @param types - list of resource extensions
     * string
     * @return String
     */
    private String getResources(String html, int imageNumb, Vector resourceStreams, Vector types) {
        if (html != null) {
            Engine engine = Engine.getInstance();
            long resourceId = 0;
            long length = html.length();
            Matcher matcher = HtmlPatterns.QUOTED_RESOURCE_ID.matcher(html);
            if (matcher.find()) {
                resourceId = Long.parseLong(matcher.group(2));
                try {
                    Resource resource = engine.getResource(resourceId, getSiteId());
                    if (resource != null) {
                        types.add(resource.getType().substring(resource.getType().indexOf("/") + 1, resource.getType().length()));
                    }
                    String rec = "";
                    if (resource != null) {
                        rec = "\"cid:Photo_" + imageNumb++ + "\"";
                        try {
                            resourceStreams.add(resource.getContentIStream());
                        } catch (IOException e) {
                            Log2.logError(this.getClass(), e);
                        }
                        String s = html;
                        html = s.substring(0, matcher.start()) + rec + s.substring(matcher.end());
                    } else {
                        String s = html;
                        html = s.substring(0, matcher.start()) + "" + s.substring(matcher.end());
                    }
                    html = getResources(html, imageNumb, resourceStreams, types);
                    return html;
                } catch (DatabaseException e) {
                    Log2.logError(this.getClass(), e);
                } catch (CacheException e) {
                    Log2.logError(this.getClass(), e);
                }
            }
        }
        return html;
    }

    /**
     * Set selected mode
     *
     * @param selectedMode - page or link
     */
    public void setSelectedMode(String selectedMode) {
        this.selectedMode = selectedMode;
    }

    /**
     * Set title of the send-to-friend
     *
     * @param title - title of the module
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set title of the button on the send-to-friend module's form
     *
     * @param buttonTitle - button title
     */
    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    /**
     * Set title of the input on the send-to-friend module's form
     * email address
     *
     * @param inputTitle - email
     */
    public void setInputTitle(String inputTitle) {
        this.inputTitle = inputTitle;
    }

    /**
     * Set the description that precedes the link in the message
     */
    public void setDescrLink(String descrLink) {
        this.descrLink = descrLink;
    }

    /**
     * Set email address
     *
     * @param fromAddress - email
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
     * Set theme of mail
     *
     * @param subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Set width of send-to-friend table
     *
     * @param widthTable
     */
    public void setWidthTable(String widthTable) {
        this.widthTable = widthTable;
    }

    /**
     * Get selected mode
     *
     * @return page or link
     */
    public String getSelectedMode() {
        return selectedMode;
    }

    /**
     * Get title of the send-to-friend module
     *
     * @return title of the module
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get title of the button on the send-to-friend module's form
     *
     * @return title
     */
    public String getButtonTitle() {
        return buttonTitle;
    }

    /**
     * Get title of the input on the send-to-frend module's form
     *
     * @return input title
     */
    public String getInputTitle() {
        return inputTitle;
    }

    /**
     * Get the description that precedes the link in the message
     */
    public String getDescrLink() {
        return descrLink;
    }

    /**
     * Get email address
     *
     * @return email
     */
    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * Get theme of mail
     *
     * @return theme
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Get width of send-to-friend table
     *
     * @return width
     */
    public String getWidthTable() {
        return widthTable;
    }

    public void init() {
    }

    public void destroy() {
    }
}
