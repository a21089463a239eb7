package net.fenlenex.cms.view.beans;

import java.util.Arrays;
import java.util.Locale;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.support.LocaleNameComparator;

/**
 * Java-bean класс для хранения настроек сайта.
 */
public class SiteSettingBean {
	public static final String passwordStub = "????????????"; //$NON-NLS-1$
	
	private long id;
	private String name;
	private String domain;
	private String language;
	private User admin;
	private User[] adminSiblings;
	private String smtphost;
	private int smtpport;
	private boolean smtpauth=false;
	private String smtplogin="";
	private String smtppasswd="";
	private boolean onEmail = false;
	private boolean sslRealmsProtection = false;
	
	/**
	 * The defaults are port 25, email off and authentication off. smtppasswd keeps its field
	 * initializer "".
	 */
	public SiteSettingBean() {
		this.id = 0;
		this.name = ""; //$NON-NLS-1$
		this.domain = ""; //$NON-NLS-1$
		this.language = ""; //$NON-NLS-1$
		this.admin = null;
		this.adminSiblings = new User[0];
		this.smtphost = ""; //$NON-NLS-1$
		this.smtpport = 25;
		this.onEmail = false;
		this.smtpauth = false;
		this.smtplogin = ""; //$NON-NLS-1$
		this.smtplogin = ""; //$NON-NLS-1$
		this.sslRealmsProtection = false;
	}
	
	/**
	 * Create site setting bean instance.
	 * @param id site identifier
	 * @param name site name
	 * @param domain site domain
	 * @param language site default language
	 * @param admin site administrator
	 * @param adminSiblings collection of site administrator siblings
	 * @param smtphost SMTP server host
	 * @param smtpport SMTP server port
	 * @param onEmail enable email distribution
	 * @param login SMTP server login information
	 * @param password SMTP server password
	 * @param sslRealmsProtection site security realms protection
	 */
	public SiteSettingBean(long id, 
						   String name, 
						   String domain, 
						   String language,
						   User admin,
						   User[] adminSiblings,
						   String smtphost,
						   int smtpport,
						   boolean onEmail,
						   String login,
						   String password,
						   boolean sslRealmsProtection) {
		this.id = id;
		this.name = name;
		this.domain = domain;
		this.language = language;
		this.admin = admin;
		// The array is stored by reference, and null passes through unchanged.
		this.adminSiblings = adminSiblings;
		this.smtphost = smtphost;
		this.smtpport = smtpport;
		// The email flag goes through its setter, which simply assigns it.
		setOnEmail(onEmail);
		this.sslRealmsProtection = sslRealmsProtection;
		
		// Authentication is enabled only when both login and password are non-empty. Otherwise
		// smtpauth stays false and login and password stay "" whatever was passed. A null password
		// is treated as empty. If the login is null or empty, the
		// password is never examined.
		if (!((login==null)||(login.equals("")))&&(password!=null)&&(!password.equals(""))) { //$NON-NLS-1$ //$NON-NLS-2$
			this.smtpauth=true;
			this.smtplogin=login;
			this.smtppasswd=password;
		}
	}

	/**
	 * Возвращает идентификатор сайта.
	 *
	 * @return идентификатор сайта
	 */
	public long getId() {
		return this.id;
	}


	/**
	 * Возвращает имя сайта.
	 *
	 * @return имя сайта
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Возвращает доменое имя сайта.
	 *
	 * @return доменое имя сайта
	 */
	public String getDomain() {
		return this.domain;
	}

	/**
	 * Возвращает коды языков ISO, упорядоченные для текущей локали.
	 *
	 * @param locale текущая локаль
	 * @return массив языков
	 */
	public String[] getIsoLanguages(Locale locale) {
		// The order comes from LocaleNameComparator for the given locale and does not depend on
		// this site's language.
		String[] languages = Locale.getISOLanguages();
		Arrays.sort(languages, new LocaleNameComparator(locale));
		return languages;
	}

	/**
	 * Возвращает код языка сайта по умолчанию.
	 *
	 * @return код языка сайта по умолчанию
	 */
	public String getLanguage() {
		return this.language;
	}

	/**
	 * Возвращает администратора сайта.
	 *
	 * @return администратор сайта
	 */
	public User getAdmin() {
		return this.admin;
	}

	/**
	 * Возвращает список соадмистраторов сайта.
	 *
	 * @return список соадмистраторов сайта
	 */
	public User[] getAdminSiblings() {
		return this.adminSiblings;
	}

	/**
	 * @return Returns the smtphost.
	 */
	public String getSmtphost() {
		return this.smtphost;
	}

	/**
	 * @return Returns the smtpport.
	 */
	public int getSmtpport() {
		return this.smtpport;
	}

	/**
	 * @return Returns the smtpauth.
	 */
	public boolean getSmtpauth() {
		return this.smtpauth;
	}

	/**
	 * @return Returns the login
	 */
	public String getSmtplogin() {
		return smtplogin;
	}
	/**
	 * @return Returns the password
	 */
	public String getSmtppasswd() {
		return smtppasswd;
	}

	/**
	 * @return Returns the onEmail
	 */
	public boolean isOnEmail() {
		return onEmail;
	}

	/**
	 * @param onEmail The onEmail to set.
	 */
	public void setOnEmail(boolean onEmail) {
		this.onEmail = onEmail;
	}
	
	/**
	 * @return the sslRealmsProtection
	 */
	public boolean isSslRealmsProtection() {
		return sslRealmsProtection;
	}
}
