package net.fenlenex.cms.view.beans;

/**
 * Holder of the system settings shown on the system settings page: the available languages and
 * skins, the mail server, the cache and version limits and the sizes of the connection pool.
 */
public class SystemSettingBean {
	private String[] languages = new String[0];
	private String[] skins = new String[0];
	private String smtphost = "";
	private String smtpport = "";
	private String siteSkin = "";
	private String siteLanguage = "";
	private int editor;
	private int maxCache;
	private long waitingTime;
	private int versionLimit;
	private int minAvailablePoolSize;
	private int maxAvailablePoolSize;
	private int poolSize;

	public String[] getLanguages() {
		return languages;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}

	public String[] getSkins() {
		return skins;
	}

	public void setSkins(String[] skins) {
		this.skins = skins;
	}

	public String getSmtphost() {
		return smtphost;
	}

	public void setSmtphost(String smtphost) {
		this.smtphost = smtphost;
	}

	public String getSmtpport() {
		return smtpport;
	}

	public void setSmtpport(String smtpport) {
		this.smtpport = smtpport;
	}

	public String getSiteSkin() {
		return siteSkin;
	}

	public void setSiteSkin(String siteSkin) {
		this.siteSkin = siteSkin;
	}

	public String getSiteLanguage() {
		return siteLanguage;
	}

	public void setSiteLanguage(String siteLanguage) {
		this.siteLanguage = siteLanguage;
	}

	public int getEditor() {
		return editor;
	}

	public void setEditor(int editor) {
		this.editor = editor;
	}

	public int getMaxCache() {
		return maxCache;
	}

	public void setMaxCache(int maxCache) {
		this.maxCache = maxCache;
	}

	public long getWaitingTime() {
		return waitingTime;
	}

	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}

	/**
	 * @return the number of versions kept of each page and template
	 */
	public int getVersionLimit() {
		return versionLimit;
	}

	public void setVersionLimit(int versionLimit) {
		this.versionLimit = versionLimit;
	}

	public int getMinAvailablePoolSize() {
		return minAvailablePoolSize;
	}

	public void setMinAvailablePoolSize(int minAvailablePoolSize) {
		this.minAvailablePoolSize = minAvailablePoolSize;
	}

	public int getMaxAvailablePoolSize() {
		return maxAvailablePoolSize;
	}

	public void setMaxAvailablePoolSize(int maxAvailablePoolSize) {
		this.maxAvailablePoolSize = maxAvailablePoolSize;
	}

	/**
	 * @return the number of connections that the pool holds
	 */
	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
}
