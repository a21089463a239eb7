package net.fenlenex.cms.common.mail;

import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.PageHtmlUtil;

/**
 * Sends site pages by mail.
 */
public class MailService {
	/**
	 * Sends a page.
	 * @param pageId - page to send
	 * @param language - language to send in
	 * @param siteId - site's id
	 * @param recipients - array of recipients
	 * @param subject - mail subject
	 * @param sender - the sender
	 * @return the number of successful sends
	 */
	public int sendPageMail(long pageId, long siteId, String language, String[] recipients, String subject, String sender) {
		int success = 0;
        Engine engine = Engine.getInstance();
		StringBuffer pageHtml = null;
        MimeMessage message = null;
        Site site = null;
        
		try {
			site = engine.getSite(siteId);
            // check page's validity
	        if (!isPageVisible(pageId, language, siteId)) {
	        	return success;
	        }
	        pageHtml = new StringBuffer (buildPageBody(pageId, language, site));
		} catch (Exception e1) {
			Log2.logError (getClass(), e1);
			return success;
		}
		
        // build mail message
        message = createMailMessage(site);
        try {
			message.setContent(pageHtml.toString(), "text/html;" + CMSSystem.getCharset());
		} catch (MessagingException e) {
			Log2.logError(getClass(), e);
			return success;
		}
		// Failures in the sender or subject are logged and replaced by fallbacks, so sending still
		// proceeds.
		setSender(sender, message);
		setSubject(subject, message);
		// send message
		for (int i = 0; i < recipients.length; i++) {
	        try {
	            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
	            // This must run after the recipient changes so the headers match before each send.
	            message.saveChanges();
	            Transport.send(message);
	            success++;
			} catch (MessagingException e2) {
				Log2.logError(getClass(), e2);
			}
		}
        return success;
	}

	/**
	 * Get page content.
	 * @param pageId
	 * @param language
	 * @param site
	 * @return the content
	 * @throws Exception
	 */
	private String buildPageBody(long pageId, String language, Site site) throws Exception {
        // build content
		String htmlBase = FrontOffice.CONTEXT + "/";
		Engine engine = Engine.getInstance();
		TemplateTransformer transformer = engine.getConvertedData(pageId, language, site.getId(), 
				false);
		Page page = engine.getPage(pageId, site.getId(), language);
		PageHtmlUtil util = new PageHtmlUtil();
		StringBuffer pageHtml = new StringBuffer(util.renderPage(transformer, page, language, 
				null, site.getId(), new HashMap(), true));
		rewriteLinks(pageHtml, htmlBase, "http://" + site.getURL());
		return pageHtml.toString();
	}

	/**
	 * Return message instance.
	 * @param site 
	 * @return the message
	 */
	private MimeMessage createMailMessage(Site site) {
        // A per-message copy backed by the JVM-wide system properties, as in MailSender, so the
        // site's SMTP settings written here apply to this session only.
        Properties props = new Properties (System.getProperties ());
        props.setProperty ("mail.transport.protocol", "smtp");
        props.setProperty ("mail.smtp.port", String.valueOf (site.getSmtpport()));
        props.setProperty ("mail.smtp.host", site.getSmtphost());
        PasswordAuth pa = null;
        // Authentication is enabled for a non-empty login, as in MailSender.
        if (site.getSmtplogin() != null && !site.getSmtplogin().equals("")) {
            pa = new PasswordAuth (site.getSmtplogin(), site.getSmtppass());        
            props.setProperty ("mail.smtp.auth", "true");
        } else {
            props.setProperty ("mail.smtp.auth", "false");
        }
        Session session = Session.getInstance (props, pa);
        return new MimeMessage (session);
	}

	/**
	 * Modifies a message, adding a subject.
	 * @param subject
	 * @param message
	 */
	private void setSubject(String subject, MimeMessage message) {
		try {
			message.setSubject(subject, "UTF-8");
		} catch (MessagingException e3) {
			Log2.logError(this.getClass(), e3);
			try {
				// If the encoded subject cannot be set, the subject header is cleared instead.
				message.setSubject(null);
			} catch (MessagingException e) {
				Log2.logError(this.getClass(), e);
			}
		}
	}

	/**
	 * Modifies a message, adding a sender.
	 * @param sender
	 * @param message
	 */
	private void setSender(String sender, MimeMessage message) {
		try {
			message.setFrom(new InternetAddress(sender));
		} catch (MessagingException e) {
			Log2.logError(this.getClass(), e);
			try {
				// The first fallback is the session's local address. The last one removes the From
				// header.
				message.setFrom();
			} catch (MessagingException e2) {
				Log2.logError(this.getClass(), e2);
				try {
					message.setFrom(null);
				} catch (MessagingException e3) {
					Log2.logError(this.getClass(), e3);
				}
			}
		}
	}

	/**
	 * Rewrites the links within a page to be correct when opened in mail client.
	 * @param pageHtml - page's content
	 * @param relative - relative path
	 * @param absolute - absolute path
	 */
	private void rewriteLinks(StringBuffer pageHtml, String relative, 
			String absolute) {
		// only links, that is attribute values that start with the relative path
		int[] indeces = findMatches(pageHtml, "(?<=(href|src|action)=[\"'])" + relative);
		
		// Indexes refer to the unmodified buffer, so each insert shifts later ones by the inserted
		// length. With matches at 10 and 50 and an inserted length of 17, the inserts land at 10
		// and 67.
		int offset = 0;
		int rlnLen = absolute.length();
		for (int i = 0; i < indeces.length; i++) {
			pageHtml.insert(indeces[i] + offset, absolute);
			offset += rlnLen;
		}
	}

	/**
	 * Search for occurence of a pattern within a buffer.
	 * @param type - pattern
	 * @param content - buffer to search in
	 * @return the indeces of hits
	 */
	private int[] findMatches(StringBuffer content, String type) {
		final int INCREMENT = 20;
		// The relative path is compiled as a regular expression, so any regex metacharacters in it
		// are interpreted, not matched literally.
		Pattern pattern = Pattern.compile(type);
		Matcher matcher = pattern.matcher(content);
		
		int[] indeces = new int[INCREMENT];
		int matches = 0;
		
		while (matcher.find()) {
			indeces[matches++] = matcher.start();
			// The array grows by 20 as soon as it is full, so a free slot always exists for the
			// next write.
			if (matches == indeces.length) {
				// realloc index array
				int[] tempArr = new int[matches + INCREMENT];
				System.arraycopy(indeces, 0, tempArr, 0, matches);
				indeces = tempArr;
			}
		}
		// truncate
		int[] tempArr = new int[matches];
		System.arraycopy(indeces, 0, tempArr, 0, matches);
		indeces = tempArr;
		return indeces;
	}

	/**
	 * Checks whether a page is visible.
	 * @param pageId
	 * @param lang
	 * @param siteId
	 * @return whether visibility
	 */
	private boolean isPageVisible(long pageId, String lang, long siteId) {
		try {
			Engine engine = Engine.getInstance();
			engine.getSite(siteId);
			Page page = engine.getPage(pageId, siteId, lang);
			
	        if (page == null) {
	        	return false;
	        }
	        page.setLanguage(lang);
	        page = engine.loadPageRealization(page, siteId);
	
	        if (page == null) {
	            return false;
	        }
	        // 0x28 equals 40, so this passes only when bits 0x08 and 0x20 are both set.
	        if ((page.getState() & 0x28) != 40) {
	            return false;
	        }
	        if (!page.getStatus()) {
	            return false;
	        }
	        if (!engine.hasPageLanguage(page.getId(), lang, siteId)) {
	            return false;
	        }
	        // A time of zero means there is no unpublication time. Otherwise a page whose time has
	        // passed is not visible.
	        if (page.getUnpublicationTime() != 0 && page.getUnpublicationTime() < System.currentTimeMillis()) {
	        	return false;
	        }
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			return false;
		}
        return true;
	}
}
