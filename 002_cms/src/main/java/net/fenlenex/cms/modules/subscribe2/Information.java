package net.fenlenex.cms.modules.subscribe2;

import java.util.Locale;

public class Information {

	private long id =0, emailId =0, themeId=0;
	/**
	 * Status defaults to true here, unlike Email, whose status starts false.
	 */
	private boolean status = true;
	/**
	 * Both dates stay 0 until set; 0 still formats as a real date at the epoch, not as blank.
	 */
	private long dateIn =0, dateOut=0;
	private String themeName="";
	/**
	 * Shared by every instance: one setLanguage call changes the locale for all date formatting.
	 */
	private static String language = "";


	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	
	/**
	 * @return the status
	 */
	public boolean isStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}
	/**
	 * @return the themeId
	 */
	public long getThemeId() {
		return themeId;
	}
	/**
	 * @param themeId the themeId to set
	 */
	public void setThemeId(long themeId) {
		this.themeId = themeId;
	}
	/**
	 * @return the emailId
	 */
	public long getEmailId() {
		return emailId;
	}
	/**
	 * @param emailId the emailId to set
	 */
	public void setEmailId(long emailId) {
		this.emailId = emailId;
	}
	/**
	 * @param dateIn the dateIn to set
	 */
	public void setDateIn(long dateIn) {
		this.dateIn = dateIn;
	}
	/**
	 * @param dateOut the dateOut to set
	 */
	public void setDateOut(long dateOut) {
		this.dateOut = dateOut;
	}
	/**
	 * @return the dateIn
	 */
	public long getDateIn() {
		return dateIn;
	}
	/**
	 * @return the dateOut
	 */
	public long getDateOut() {
		return dateOut;
	}
	/**
	 * @return the themeName
	 */
	public String getThemeName() {
		return themeName;
	}
	/**
	 * @param themeName the themeName to set
	 */
	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}
	/**
	 * true formats dateIn, false formats dateOut, in MEDIUM style for the shared language.
	 */
	public String getLocalizedDate(boolean dateType) {
		String date = "";
		java.text.DateFormat dateFormat = null;


		dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, new Locale(getLanguage(),""));
		if(dateType) {
			date = dateFormat.format(new java.util.Date(this.dateIn));
		} else {
			date = dateFormat.format(new java.util.Date(this.dateOut));
		}
		return date;
	}
	/**
	 * @return the language
	 */
	public static String getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public static void setLanguage(String language) {
		Information.language = language;
	}

	
}
