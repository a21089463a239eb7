/*
 * Represents a whole site as a Section created with parent id -1. It adds site-wide settings:
 * storage path, URL, display and system languages, skin and editor type. It also holds the SMTP
 * host, port and credentials, an error page id and an SSL realm flag. The site's languages are
 * kept as keys of the inherited language map with empty names, and getLink answers with the URL.
 */
package net.fenlenex.cms.kernel;

public class Site extends Section {

    public static final long serialVersionUID = -7393215324381115654L;
	
	/**
	 * Matches the default errorPageId of 0, meaning no error page is set.
	 */
	public static final int ERROR_PAGE_NOT_DEFINED = 0;

    private int editor = 0;
    private boolean onEmail = false;
    private boolean sslRealmProtected = false;
    private long errorPageId = 0;

    private String path = "";
    private String URL = "";
    private String language = "";
    private String skin = "";
    private String system_language = "";
    private String smtphost = "";
    /**
     * Defaults to 25, the standard SMTP port. Login and password start as null rather than empty
     * strings.
     */
    private int smtpport = 25;
    private String smtplogin;
    private String smtppass;

    /**
     * A site is always created with parent id -1 through the Section constructor.
     */
    public Site(String name, long adminID) {
        super(name, -1, adminID);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String url) {
        this.URL = url;
    }

    public boolean isSite() {
        return true;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getSystem_language() {
        return system_language;
    }

    public void setSystem_language(String s_lang) {
        system_language = s_lang;
    }

    public String getSmtphost() {
        return smtphost;
    }

    public int getSmtpport() {
        return smtpport;
    }

    public void setSmtphost(String smtphost) {
        this.smtphost = smtphost;
    }

    public void setSmtpport(int smtpport) {
        this.smtpport = smtpport;
    }

    public int getEditor() {
        return editor;
    }

    public void setEditor(int editor) {
        this.editor = editor;
    }

    public boolean isOnEmail() {
        return onEmail;
    }

    public void setOnEmail(boolean onEmail) {
        this.onEmail = onEmail;
    }

    /**
     * The link is the URL itself; there is no separate link field.
     */
    public String getLink() {
        return this.getURL();
    }

    public void setLink() {
        throw new UnsupportedOperationException("This method cannot be used in the Site. Use \"SetURL(String url)\"");
    }

    /**
     * Returns only the language codes, in HashMap iteration order. For codes added as "en" and
     * "de", the result holds both in no guaranteed order.
     */
    public String[] getLanguageRealizations() {

        LanguageRealization[] languageRealizations = getLanguageRealizationsArray();
        String[] result = new String[languageRealizations.length];

        for (int i = 0; i < languageRealizations.length; i++) {
            result[i] = languageRealizations[i].getKey();
        }

        return result;
    }

    /**
     * Stores an empty name, so the entry records only that the site supports the language.
     */
    public void addLanguageRealization(String language) {
        super.addLanguageRealization(language, "");
    }

    public String getSmtplogin() {
        return smtplogin;
    }

    public void setSmtplogin(String smtplogin) {
        this.smtplogin = smtplogin;
    }

    public String getSmtppass() {
        return smtppass;
    }

    public void setSmtppass(String smtppass) {
        this.smtppass = smtppass;
    }

	public long getErrorPageId() {
		return errorPageId;
	}

	public void setErrorPageId(long errorPageId) {
		this.errorPageId = errorPageId;
	}

    public boolean isSSLRealmProtected() {
        return sslRealmProtected;
    }

    public void setSSLRealmProtection(boolean protect) {
        this.sslRealmProtected = protect;
    }
}
