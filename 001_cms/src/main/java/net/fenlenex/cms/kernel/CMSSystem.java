/*
 * Holds system-wide settings as plain fields with getters and setters and no logic linking them:
 * edition and licence-type constants, a mutable static licence type shared by all instances, and
 * per-instance mail server, language, cache size, waiting time, database version and backup level
 * values.
 */
package net.fenlenex.cms.kernel;

public class CMSSystem {

    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_PROFESSIONAL = 2;    
    public static final int TYPE_PERSONAL = 3;
    
    public static final boolean IS_PERSONAL_EDITION = false;

    /**
     * Public, static and not final, so any code may reassign it and every reader sees the change.
     */
    public static int CURRENT_TYPE_OF_LICENCE = TYPE_PROFESSIONAL;

    public static final String ENCODING = "UTF-8";

    private String language = "";
    private String smtpHost = "";
    /**
     * Defaults to the standard SMTP port 25.
     */
    private int smtpPort = 25;
    private String smtpLogin = "";
    private String smtpPass = "";

    private int maxCache = 100;

    /**
     * Kept in milliseconds: 120 * 1000 gives 120000, i.e. two minutes.
     */
    private long waitingTime = 120 * 1000;

    private long dbVersion;

    /**
     * The setter takes any byte value; there is no range check.
     */
    private byte backupLevel = 5;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(java.lang.String language) {
        this.language = language;
    }

    public java.lang.String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(java.lang.String smtpHost) {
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

    public java.lang.String getSmtpLogin() {
        return smtpLogin;
    }

    public void setSmtpPass(java.lang.String smtpPass) {
        this.smtpPass = smtpPass;
    }

    public java.lang.String getSmtpPass() {
        return smtpPass;
    }

    public int getMaxCache() {
        return this.maxCache;
    }

    /**
     * Setter for the value read back by getMaxCache.
     */
    public void setMaxCacheElm(int maxCache) {
        this.maxCache = maxCache;
    }

    public long getWaitingTime() {
        return this.waitingTime;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    /**
     * A fixed literal that matches ENCODING without being built from it.
     */
    public static String getCharset() {
        return "charset=UTF-8";
    }

    public void setDbVersion(long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public long getDbVersion() {
        return this.dbVersion;
    }

    public byte getBackuplevel() {
        return backupLevel;
    }

    public void setBackuplevel(byte backuplevel) {
        this.backupLevel = backuplevel;
    }
}
