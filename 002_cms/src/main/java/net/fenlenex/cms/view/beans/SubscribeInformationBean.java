package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One e-mail address of the subscription list, with its status and the dates of subscribing and
 * unsubscribing. The dates are shown in the language set by setLanguage.
 */
public class SubscribeInformationBean
{
	private static String language = Locale.getDefault().getLanguage();
	private static final ThreadLocal<String> threadLanguage = new ThreadLocal<String>();

	private long emailId;
	private String email = "";
	private boolean status;
	private long dateIn;
	private long dateOut;

	public static void setLanguage(String lang)
	{
		threadLanguage.set(lang);
	}

	public long getEmailId()
	{
		return emailId;
	}

	public void setEmailId(long emailId)
	{
		this.emailId = emailId;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean getStatus()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public void setDateIn(long dateIn)
	{
		this.dateIn = dateIn;
	}

	public void setDateOut(long dateOut)
	{
		this.dateOut = dateOut;
	}

	/**
	 * @return the date of subscribing, or "" when it is not set
	 */
	public String getDateIn()
	{
		return formatDate(dateIn);
	}

	/**
	 * @return the date of unsubscribing, or "" when it is not set
	 */
	public String getDateOut()
	{
		return formatDate(dateOut);
	}

	private String formatDate(long millis)
	{
		String result = "";
		if (millis > 0) {
			String lang = threadLanguage.get() != null ? threadLanguage.get() : language;
			result = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(lang, "")).format(new Date(millis));
		}
		return result;
	}
}
