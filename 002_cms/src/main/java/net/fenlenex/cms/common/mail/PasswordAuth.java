package net.fenlenex.cms.common.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Utility class for password authentication.
 */
public class PasswordAuth extends Authenticator {
	
	/** 
	 * Username.
	 */
	private String username;
	
	/** 
	 * Password.
	 */
	private String password;
	
	/**
	 * Disabled default constructor.
	 */
	private PasswordAuth () {
	}
	
	/**
	 * Password authenticator constructor.
	 * @param username username
	 * @param password password
	 */
	public PasswordAuth (String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	/**
	 * @return password auth
	 */
    public PasswordAuthentication getPasswordAuthentication () {
    	// The mail session calls this when the server asks for credentials. Each call builds a new
    	// object from the stored username and password.
    	return new PasswordAuthentication (username, password);
    }
}
