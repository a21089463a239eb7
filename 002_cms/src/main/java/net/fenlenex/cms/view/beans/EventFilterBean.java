/*
 * Holds the event-log filter criteria: a time window, an event id, a user id, an on/off flag and
 * the locale used to show the window's bounds. A new filter is active and covers the 24 hours
 * ending at construction, with -1 for both ids until they are set.
 */
package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This bean holds the properties for filtering events by user, date, specific event.</br>
 * It also holds the state of the filter (on or off) in the active property.
 */
public class EventFilterBean
{
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY_MILLIS = 86400000;

	private long from;
	private long to;
	private Locale locale;
    
	private boolean active = true;
    
	private int eventId = -1;
	private long userId = -1;

	public EventFilterBean(Locale locale)
	{
		this.to = System.currentTimeMillis();
		// For example, with to = 1,000,000,000,000 this gives from = 999,913,600,000.
		this.from = to - ONE_DAY_MILLIS;
        this.setLocale(locale);
	}

	public long getFrom()
	{
		return from;
	}
	
	public long getTo()
	{
		return to;
	}
	
	public String getFormatedFrom()
	{
		return formatDate(from);
	}

	public String getFormatedTo()
	{
		return formatDate(to);
	}
	
	private String formatDate(long millis)
	{
        // Date and time are formatted together, both in MEDIUM style, in the stored locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date(millis));
	}
	
	/**
	 * Returns the flag as the text "on" or "off", while isActive returns the same field as a
	 * boolean.
	 */
	public String getActive()
	{
		return (active) ? "on" : "off";
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setFrom(long millis)
	{
		this.from = millis;
	}
	
	public void setTo(long millis)
	{
		this.to = millis;
	}
	
	public int getEventId()
	{
		return eventId;
	}
	
	public void setEventId(int eventId)
	{
		this.eventId = eventId;
	}
	
	public long getUserId()
	{
		return userId;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}
    
    public Locale getLocale()
    {
        return locale;
    }
    
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }
}
