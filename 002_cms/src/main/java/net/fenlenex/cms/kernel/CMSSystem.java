/*
 * Holds system settings: licence type constants, SMTP connection values, cache size, a waiting
 * time, database version and backup level, with defaults applied at construction.
 */
package net.fenlenex.cms.kernel;

/**
 * Contains main settings for correct system operation
 */
public class CMSSystem{
	// Define type of licence
	public static final int TYPE_STANDARD = 1;
	public static final int TYPE_PROFESSIONAL = 2;
	public static final int TYPE_PERSONAL = 3;
	
	/**
	 * A fixed constant, independent of CURRENT_TYPE_OF_LICENCE, so changing the current type at
	 * runtime leaves this flag true.
	 */
	public static final boolean IS_PERSONAL_EDITION = true;
	
	/**
	 * Type of licence currently in use
	 */
	public static int CURRENT_TYPE_OF_LICENCE = TYPE_PERSONAL;
	
	public final static String ENCODING = "UTF-8";
	
	private String language = "";
	private String smtpHost = "";
	private int smtpPort = 25;
	private String smtpLogin = "";
	private String smtpPass = "";
	
	/**
	 * Maximum number of cached entities
	 */
	private int maxCache = 100;
	
	/**
	 * Number of milliseconds.
	 */
	private long waitingTime = 120000L;
	
	/**
	 * The version of the system database.
	 */
	private long dbVersion;
	
	/**
	 * Step of the backup.
	 */
	private byte backuplevel = 5;

	public CMSSystem() {
    }

	/**
	 * No fields are set here; every default comes from its field initializer, and dbVersion starts
	 * at 0.
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public void setSmtpLogin(String smtpLogin) {
		this.smtpLogin = smtpLogin;
	}

	public String getSmtpLogin() {
		return smtpLogin;
	}

	public void setSmtpPass(String smtpPass) {
		this.smtpPass = smtpPass;
	}

	public String getSmtpPass() {
		return smtpPass;
	}

	public int getMaxCache() {
		return maxCache;
	}
	
	/**
	 * Sets the value read by getMaxCache; the default is 100.
	 */
	public void setMaxCacheElm(int maxCache) {
		this.maxCache = maxCache;
	}

	public long getWaitingTime() {
		return waitingTime;
	}
	
	/**
	 * The value is in milliseconds; the default of 120000 is two minutes.
	 */
	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}
	
	/**
	 * Static and built from ENCODING, so it returns charset=UTF-8.
	 */
	public static String getCharset() {
		return "charset=" + ENCODING;
	}

	public void setDbVersion(long dbVersion) {
		this.dbVersion = dbVersion;
	}

	public long getDbVersion() {
		return dbVersion;
	}

	public byte getBackuplevel() {
		return backuplevel;
	}

	/**
	 * Stored as a byte, so callers must pass values from -128 to 127; the default is 5.
	 */
	public void setBackuplevel(byte backuplevel) {
		this.backuplevel = backuplevel;
	}
}
