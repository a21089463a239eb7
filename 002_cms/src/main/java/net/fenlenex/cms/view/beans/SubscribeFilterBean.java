/*
 * Keeps the filter and sort state for a subscriptions list: email, theme id, status, optional
 * begin and end dates, sort column and direction, and the language used for date display. Dates
 * are millisecond longs where -1 means unset, and each date setter recomputes its has-flag, which
 * getDateDirect combines into a code from 0 to 3. Sorting works as a toggle: choosing the current
 * column again flips the direction, while a new column starts ascending. getSortDirection and
 * getSortImage report that state per column, and getSampleDate turns the locale's date pattern
 * into an uppercase hint.
 */
package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.resource.BundleCache;

/**
 * beans for work with subscribes.jsp
 */
public class SubscribeFilterBean
{
	/**
	 * member variables
	 */
	private boolean active;
	private String 	email;
	private String 	themeId;
	private String 	status;
	private long 	dateEndTime;
	private long	dateBegTime;
	private boolean hasDateEnd;
	private boolean hasDateBeg;
	private int		dateDirect;
	private int		orderBy;
	private int		sortDirection;
	private String	lang;
	/**
	 * Used only by getDateBeg and getDateEnd and set only in the constructors, so a later setLang
	 * changes getLang and getSampleDate but not how dates are formatted.
	 */
	private Locale	locale;

	/**
	 * constants
	 */
	public static final int SORT_DIR_ASCENDING  = 1;
	public static final int SORT_DIR_DESCENDING = 2;
	public static final int SORT_DIR_NONE	   	= 0;
	
	public static final int EMAIL_SORT			= 0;
	public static final int THEME_SORT			= 1;
	public static final int STATUS_SORT			= 2;
	public static final int DATE_IN_SORT		= 3;
	public static final int DATE_OUT_SORT		= 4;
		
	private static final String SORT_TRUE_IMAGE 	= "sort_true.gif";
	private static final String SORT_FALSE_IMAGE 	= "sort_false.gif";
	private static final String SORT_NONE_IMAGE 	= "t.gif";
	
	
	/**
	 * Constructor
	 */
	public SubscribeFilterBean()
	{
		active 		= false;
		email		= "";
		themeId		= "1";
		status 		= "0";
		// -1 marks a date as unset, and the has-flags below are derived from this value.
		dateEndTime	= -1;
		dateBegTime = -1; 
		hasDateBeg	= false;
		hasDateEnd	= false;
		orderBy		= 0;
		sortDirection = SORT_DIR_ASCENDING;
		dateDirect	= SORT_DIR_ASCENDING;
		lang  		= "ru";
		locale		= new Locale(lang, "");
	}	
	
    /**
     * Конструктор
     */	
	public SubscribeFilterBean(String lang)
	{
		this();
		locale = new Locale(lang, "");
		this.setLang(lang);
	}
	/**
	 * property getters
	 */
	
	public int getDateDirect() {
		// Rebuilt from the flags on every call: 0 means no dates, 1 begin only, 2 end only, 3
		// both. For example, with a begin date set and the end at -1, the result is 1.
		dateDirect = 0;
		if (hasDateBeg)
			dateDirect = 1;
		if (hasDateEnd)
			dateDirect = 2;
		if (hasDateBeg && hasDateEnd)
			dateDirect = 3;
		return dateDirect;
	}

	public boolean isActive() 
	{
		return active;
	}

	public void setActive(boolean b) 
	{
		active = b;
	}
	
	
	public String getActive() 
	{
		return active ? "on" : "off";
	}	

	public String getDateBeg() 
	{
		String result = "";
		// Any value at or below 0, including the -1 marker, shows as an empty string.
		if ( dateBegTime > 0 ) {
			result = (DateFormat.getDateInstance(DateFormat.MEDIUM, this.locale))
							.format(new Date(dateBegTime));
		}
		return result;
	}

	public String getDateEnd() 
	{
		String result = "";
		if ( dateEndTime > 0 ) {
			result = (DateFormat.getDateInstance(DateFormat.MEDIUM, this.locale))
							.format(new Date(dateEndTime));
		}		
		return result;
	}

	public long getLongDateBeg() 
	{
		return dateBegTime;
	}

	public long getLongDateEnd() 
	{
		return dateEndTime;
	}

	public void setDateBeg(long l) 
	{
		this.dateBegTime = l;
		// Any value except -1 counts as set, including 0, even though getDateBeg shows 0 as empty.
		hasDateBeg = ( dateBegTime != -1 );
	}

	public void setDateEnd(String date_string) 
	{
		try 
		{
			// Long.parseLong throws NumberFormatException for null, empty or non-numeric text, so
			// such input clears the end date to -1.
			this.dateEndTime = Long.parseLong(date_string);
		}
		catch(NumberFormatException exn) 
		{
			this.dateEndTime = -1;
		}
		hasDateEnd = ( dateEndTime != -1 );
		
	}
	
	public void setDateBeg(String date_string) 
	{
		try 
		{
			this.dateBegTime = Long.parseLong(date_string);
		}
		catch(NumberFormatException exn) 
		{
			this.dateBegTime = -1;
		}
		hasDateBeg = ( dateBegTime != -1 );
	}
	
	public void setDateEnd(long l) 
	{
		this.dateEndTime = l;
		hasDateEnd = ( dateEndTime != -1 );
	}
	

	public void setThemeId(String string) 
	{
		// Null or a lone "-" (after trimming) clears the theme filter to an empty string.
		if ( string == null || string.trim().equals("-") ) {
			this.themeId = "";
		}
		else {
			this.themeId = string;
		}	
	}


	public String getThemeId() 
	{
		return themeId;
	}


	public void setStatus(String string) 
	{
		this.status = (string == null ? "" : string);
	}


	public String getStatus() 
	{
		return status;
	}

	public void setEmail(String string) 
	{
		this.email = (string == null ? "" : string);
	}


	public String getEmail() 
	{
		return email;
	}

	public void setOrderBy(String order_by) 
	{
		try 
		{
			// For example, starting at column 0 ascending, "0" gives descending, "0" again gives
			// ascending, and "3" gives column 3 ascending. Text that is not a number sets the
			// column to -1 and leaves the direction unchanged.
			int order = Integer.parseInt(order_by);
			if ( order == this.orderBy )
			{
				if ( this.sortDirection == SORT_DIR_ASCENDING )
					sortDirection = SORT_DIR_DESCENDING;
				else 
					sortDirection = SORT_DIR_ASCENDING;
			}
			else {
				// Negative values collapse to -1, which matches no *_SORT constant, so
				// getSortDirection returns SORT_DIR_NONE for every column.
				this.orderBy = ( order < 0 ? -1 : order );
				sortDirection = SORT_DIR_ASCENDING;
			}
		}
		catch(NumberFormatException exn) 
		{
			this.orderBy = -1;
		}
	}
	
	/**
	 * Same toggle as the String overload, without parsing.
	 */
	public void setOrderBy(int order_by) 
	{
		if ( order_by == this.orderBy )
		{
			if ( this.sortDirection == SORT_DIR_ASCENDING )
				sortDirection = SORT_DIR_DESCENDING;
			else 
				sortDirection = SORT_DIR_ASCENDING;
		}
		else {
			this.orderBy = ( order_by < 0 ? -1 : order_by );
			sortDirection = SORT_DIR_ASCENDING;
		}

	}

	public int getOrderBy() 
	{
		return orderBy;
	}
	
	public int getSortDirect() 
	{
		return sortDirection;
	}	

	/**
	 * Unlike the no-argument constructor, this clears themeId and status to empty strings, and it
	 * leaves locale unchanged.
	 */
	private void reset() 
	{
		active 		= false;
		email		= "";
		themeId		= "";
		status 		= "";
		dateEndTime	= -1;
		dateBegTime = -1; 
		hasDateBeg	= false;
		hasDateEnd	= false;
		sortDirection = SORT_DIR_ASCENDING;
		orderBy		= 0;
		dateDirect	= SORT_DIR_ASCENDING;
		lang		= "ru";
	}	

	public void setLang(String string) 
	{
		lang = string;
	}


	public String getLang() 
	{
		return lang;
	}
	
	/**
	 * возвращает образец формата даты для указанной локали
	 */
	public final String getSampleDate() 
	{
		String result = "";
		// Built from the current lang rather than the locale field, so the result follows setLang.
		Locale locale = new Locale(lang, "");
		try 
		{
			// If the cast or the lookup throws, the text under common.dateformat from BundleCache
			// is used instead, also uppercased.
			SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
			result = sdf.toPattern().toUpperCase();
					
		} catch (Exception exn) 
		{
			BundleCache bundle = new BundleCache();
			result = bundle.getString(locale, "common.dateformat").toUpperCase();
		}
		
		return result;
	}
	
	/**
	 * For example, with orderBy 2 descending, field 2 gives sort_false.gif and every other field
	 * gives t.gif.
	 */
	public String getSortImage(int field)
	{
		String result = SORT_NONE_IMAGE;
		if ( getSortDirection(field) == SORT_DIR_ASCENDING )
			result = SORT_TRUE_IMAGE;
		if ( getSortDirection(field) == SORT_DIR_DESCENDING )
			result = SORT_FALSE_IMAGE;		
		return result;
	}
	
	public int getSortDirection(int field)
	{
		if ( field == this.orderBy )
			return sortDirection;
		else 
			return SORT_DIR_NONE;
	}
	
	/**
	 * A separate flag that no date setter or getter here reads or changes.
	 */
	private boolean dateOut = false;
	public boolean isDateOut() 
	{
		return dateOut;
	}
	public void setDateOut(boolean dateOut) 
	{
		this.dateOut = dateOut;
	}
}
