package net.fenlenex.cms.common.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Mail sending thread.
 */
public class MailSender extends Thread {
	
	/**
	 * From message prefix.
	 */
	public static final String MESSAGE_ID_PREFIX = "m1";

	/**
	 * SMTP host.
	 */
	private String smtpHost;
	/**
	 * SMTP port.
	 */
	private int smtpPort;
	/**
	 * True if auth credentials are present.
	 */
	private boolean auth = false;
	/**
	 * Login.
	 */
	private String login = null;
	/**
	 * Password.
	 */
	private String password;
	/**
	 * From mail.
	 */
	private String from;
	/**
	 * Message object.
	 */
	private MimeMessage message;

	/**
	 * Constructor building the message to send.
	 * @param smtpHost SMTP host	
	 * @param smtpPort SMTP port	
	 * @param login SMTP login	
	 * @param password SMTP password	
	 * @param auth true to authenticate	
	 * @param from sender address	
	 * @param to recipient addresses	
	 * @param subject subject	
	 * @param body text body, may be null	
	 * @param mper mime multipart, may be null
	 * @throws MessagingException if mailer fails	
	 */
	private MailSender(String smtpHost, int smtpPort, String login, String password, boolean auth, 
				String from, String to, String subject, String body, MimeMultipart mper) throws MessagingException {
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		this.auth = auth; 
		this.login = login;
		this.password = password;
		InternetAddress address = new InternetAddress (from);
		// A per-message copy backed by the JVM-wide system properties, so the SMTP settings
		// written here apply to this session only.
		Properties props = new Properties (System.getProperties ());
		props.put ("mail.transport.protocol", "smtp");
		props.put ("mail.smtp.port", String.valueOf (smtpPort));
		props.put ("mail.smtp.host", smtpHost);
		PasswordAuth pa = null;
		if (auth) {
			pa = new PasswordAuth (login, password); 
			props.put ("mail.smtp.auth", "true");
		} else {
			props.put ("mail.smtp.auth", "false");
		}
		// When auth is false, pa is null and the session has no authenticator.
		Session session = Session.getInstance (props, pa);
		message = new MimeMessage (session);
	    message.setFrom (address);
	    // The recipient string may hold several comma-separated addresses. A malformed one throws
	    // here, in the caller's thread, before any thread starts.
	    message.addRecipients (Message.RecipientType.TO, InternetAddress.parse (to));	
	    message.setSubject (subject , "UTF-8");
	    if (body != null) {
	    	message.setText (body, "UTF-8");
	    }
	    
	    // Setting the multipart replaces the text body set above, so when both are given only the
	    // multipart is sent.
	    if (mper != null) {
	        message.setContent (mper);
	    }
	    // Headers are finalised before the message is handed to the sending thread.
	    message.saveChanges();
	}
	
	/**
	 * Constructor with SMTP settings.
	 * 
	 * @param smtpHost SMTP host	
	 * @param smtpPort SMTP port	
	 * @param login SMTP login	
	 * @param password SMTP password	
	 * @param auth true to authenticate	
	 */
	public MailSender(String smtpHost, int smtpPort, String login, String password, boolean auth) {
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		this.auth = auth; 
		this.login = login;
		this.password = password;
		this.from = MESSAGE_ID_PREFIX;
	}
	
	/**
	 * Constructor taking the SMTP settings of a site.
	 * 
	 * @param site main site
	 */
	public MailSender(Site site) {
		this.smtpHost = site.getSmtphost();
		this.smtpPort = site.getSmtpport();
		this.login = site.getSmtplogin();
		this.password = site.getSmtppass();
		// Authentication is on only for a non-null, non-empty login. The password is not checked.
		this.auth = ((login != null) && !login.equals(""));
		// The default sender is the prefix at the site URL, for example "m1@" followed by the site
		// URL.
		this.from = MESSAGE_ID_PREFIX + "@" + site.getURL(); 
	}

	/**
	 * Sends mail.
	 * @param from sender address	
	 * @param to recipient addresses	
	 * @param subject subject	
	 * @param body text body
	 * @throws MessagingException if mailer fails	
	 */
	public void send (String from, String to, String subject, String body) throws MessagingException {
		// Each send builds a new MailSender that holds one message and starts it as a separate
		// thread. The call returns before delivery, and transport failures are only logged in
		// run().
		MailSender ms = new MailSender (smtpHost, smtpPort, login, password, auth, from, to, subject, body, null);
		ms.start();
	}

	/**
	 * Sends HTML multipart mail.
	 * @param from sender address	
	 * @param to recipient addresses	
	 * @param subject subject	
	 * @param body text body	
	 * @param mper multipart
	 * @throws MessagingException if mailer fails	
	 */
	public void sendMultipart (String from, String to, String subject, String body, MimeMultipart mper) throws MessagingException {
		MailSender ms = new MailSender (smtpHost, smtpPort, login, password, auth, from, to, subject, body, mper);
		ms.start();
	}
	
	/**
	 * Sends mail from the default sender.
	 * @param to recipient addresses	
	 * @param subject subject	
	 * @param body text body
	 * @throws MessagingException if mailer fails	
	 */
	public void sendTo (String to, String subject, String body) throws MessagingException {
		MailSender ms = new MailSender (smtpHost, smtpPort, login, password, auth, from, to, subject, body, null);
		ms.start();
	}

	/**
	 * Sends HTML multipart mail from the default sender.
	 * @param to recipient addresses	
	 * @param subject subject	
	 * @param body text body
	 * @param mper multipart
	 * @throws MessagingException if mailer fails	
	 */
	public void sendToMultipart (String to, String subject, String body, MimeMultipart mper) throws MessagingException {
		MailSender ms = new MailSender (smtpHost, smtpPort, login, password, auth, from, to, subject, body, mper);
		ms.start();
	}

	/**
	 * Send mail action.
	 */
	public synchronized void run () {
		try {
			// Delivery errors are logged and not rethrown, so the caller never learns of them.
			Transport.send (message);
			Thread.yield();
		} catch (MessagingException e) {
			Log2.logError (getClass(), e);
		}
	}
}
