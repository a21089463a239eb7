package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.resource.BundleCache;

/**
 * Структура фильтра для отображения списка модулей.
 */
public class ModuleFilterBean {
	/**
	 * The filter starts inactive. The no-argument constructor sets locale from the default lang,
	 * and the String constructor replaces it with the given language.
	 */
	private boolean active = false;
	private String name;
	private String type;
	private String author;
	/**
	 * Dates are in milliseconds. -1 means "not set", and each date has a matching hasDate flag.
	 */
	private long dateBegMillis;
	private long dateEndMillis;
	private boolean hasDateEnd;
	private boolean hasDateBeg;
	private int dateDirect;
	/**
	 * Holds a sort constant (NAME_SORT..DATE_SORT), or -1 once a negative or unparseable column
	 * has been given.
	 */
	private int orderBy = 0;
	private int sortDirect;
	private String lang;
	private Locale locale;
	public static final int SORT_DIR_ASCENDING = 1;
	public static final int SORT_DIR_DESCENDING = 2;
	public static final int SORT_DIR_NONE = 0;

	//Типы сортировки
	public static final int NAME_SORT = 0;
	public static final int TYPE_SORT = 1;
	public static final int AUTHOR_SORT = 2;
	public static final int DATE_SORT = 3;
	private static final String sortTrueImage = "sort_true.gif"; //$NON-NLS-1$
	private static final String sortFalseImage = "sort_false.gif"; //$NON-NLS-1$
	private static final String blankImage = "t.gif"; //$NON-NLS-1$


	/**
	 * Конструктор.
	 */
	public ModuleFilterBean() {
		active = false;
		author = ""; //$NON-NLS-1$
		type = ""; //$NON-NLS-1$
		name = ""; //$NON-NLS-1$
		dateEndMillis = -1;
		dateBegMillis = -1;
		hasDateBeg = false;
		hasDateEnd = false;
		sortDirect = SORT_DIR_ASCENDING;
		dateDirect = SORT_DIR_ASCENDING;
		lang = "ru";
		locale = new Locale(lang,""); //$NON-NLS-1$
	}

	/**
	 * Конструктор.
	 *
	 * @param lang текущий язык интерфейса
	 */
	public ModuleFilterBean(String lang) {
		this();
		// This constructor replaces the default locale. setLang later changes lang alone, and the date
		// getters keep formatting with this locale.
		this.locale = new Locale(lang,""); //$NON-NLS-1$
		setLang(lang);
	}

	/**
	 * Get date direction filter
	 *
	 * @return date direction filter
	 */
	public int getDateDirect() {
		// Recomputed from the two flags on every call, overwriting the stored field. 0 means no
		// date, 1 begin only, 2 end only, 3 both. For example, begin set and end cleared gives 1.
		dateDirect = 0;
		if (hasDateBeg)
			dateDirect = SORT_DIR_ASCENDING;
		if (hasDateEnd)
			dateDirect = SORT_DIR_DESCENDING;
		if (hasDateBeg && hasDateEnd)
			dateDirect = 3;
		return dateDirect;
	}

	/**
	 * Get activate filter flag
	 *
	 * @return <b>true</b> if filter active
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Set activate filter flag
	 *
	 * @param active Filter activate flag
	 *
	 */
	public void setActive(boolean active) {
		this.active=active;
	}

	/**
	 * Get active filter state
	 *
	 * @return on of off String if is active or not
	 */
	public String getActive() {
		return active ? "on" : "off"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Get begin date
	 *
	 * @return begin date
	 */
	public String getDateBeg() {
		String result=""; //$NON-NLS-1$
		// Only positive values are formatted. -1 (unset) and 0 both give an empty string.
		if (dateBegMillis>0) {
			result=DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(dateBegMillis));
		}
		return result;
	}

	/**
	 * Get end date
	 *
	 * @return end date
	 */
	public String getDateEnd() {
		String result=""; //$NON-NLS-1$
		if (dateEndMillis>0) {
			result=DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(dateEndMillis));
		}

		return result;
	}

	/**
	 * Get begin date in milliseconds
	 *
	 * @return begin date in milliseconds
	 */
	public long getLongDateBeg() {
		return dateBegMillis;
	}

	/**
	 * Get end date in milliseconds
	 *
	 * @return end date in milliseconds
	 */
	public long getLongDateEnd() {
		return dateEndMillis;
	}

	/**
	 * Set begin date in milliseconds
	 *
	 * @param milliseconds begin date in milliseconds
	 */
	public void setDateBeg(long milliseconds) {
		dateBegMillis = milliseconds;
		// Any value other than -1 counts as a set date, including 0, which getDateBeg still shows
		// as empty.
		hasDateBeg = (dateBegMillis != -1);
	}

	/**
	 * Set end date in milliseconds
	 *
	 * @param string end date in milliseconds
	 */
	public void setDateEnd(String string) {
		try {
			// A null or non-numeric string throws NumberFormatException here, which clears the end
			// date.
			dateEndMillis = Long.parseLong(string);
		} catch (NumberFormatException numberformatexception) {
			dateEndMillis = -1;
		}
		hasDateEnd = (dateEndMillis != -1);
	}

	/**
	 * Set begin date in milliseconds
	 *
	 * @param string begin date in milliseconds
	 */
	public void setDateBeg(String string) {
		try {
			// A null or non-numeric string clears the begin date the same way.
			dateBegMillis = Long.parseLong(string);
		} catch (NumberFormatException numberformatexception) {
			dateBegMillis = -1;
		}
		hasDateBeg = (dateBegMillis != -1);
	}

	/**
	 * Set end date in milliseconds
	 *
	 * @param milliseconds end date in milliseconds
	 */
	public void setDateEnd(long milliseconds) {
		dateEndMillis = milliseconds;
		hasDateEnd = (dateEndMillis != -1);
	}

	/**
	 * Set type filter
	 *
	 * @param type Type for filter
	 */
	public void setType(String type) {
		// Null, or "-" with optional surrounding spaces, means "any type" and is stored as "".
		// Other values are kept untrimmed.
		if (type == null || type.trim().equals("-")) { //$NON-NLS-1$
			this.type = ""; //$NON-NLS-1$
		} else {
			this.type = type;
		}
	}

	/**
	 * Get type filter
	 *
	 * @return Type filter String
	 */
	public String getType() {
		return type;
	}

	/**
	 * Setters author filter
	 *
	 * @param author Autor filter String
	 */
	public void setAuthor(String author) {
		this.author = author == null ? "" : author; //$NON-NLS-1$
	}

	/**
	 * Get author filter
	 *
	 * @return Autor filter String
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Setters name filter
	 *
	 * @param name Name filter String
	 */
	public void setName(String name) {
		this.name = name == null ? "" : name; //$NON-NLS-1$
	}

	/**
	 * Get name filter
	 *
	 * @return Name filter String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter sort column's number
	 *
	 * @param integer Column number for sort
	 */
	public void setOrderBy(String integer) {
		try {
			int value = Integer.parseInt(integer);
			// Choosing the current column again flips the direction, and a new column starts
			// ascending. For example, column 2 ascending plus "2" gives descending, then "3" gives
			// column 3 ascending.
			if (value == orderBy)
				if (sortDirect == SORT_DIR_ASCENDING)
					sortDirect = SORT_DIR_DESCENDING;
				else
					sortDirect = SORT_DIR_ASCENDING;
			else {
				orderBy = (value < 0) ? -1 : value;
				sortDirect = SORT_DIR_ASCENDING;
			}
		} catch (NumberFormatException e) {
			// An unparseable column clears the ordering but leaves sortDirect as it was.
			orderBy = -1;
		}
	}

	/**
	 * Setter sort column's number
	 *
	 * @param order Column number for sort
	 */
	public void setOrderBy(int order) {
		// Same rules as the String overload. Negative columns are stored as -1.
		if (order == orderBy)
			if (sortDirect == SORT_DIR_ASCENDING)
				sortDirect = SORT_DIR_DESCENDING;
			else
				sortDirect = SORT_DIR_ASCENDING;
		else {
			orderBy = (order < 0) ? -1 : order;
			sortDirect = SORT_DIR_ASCENDING;
		}
	}

	/**
	 * Get sort column's number
	 *
	 * @return sort column's number
	 */
	public int getOrderBy() {
		return orderBy;
	}

	/**
	 * Get sort direction
	 *
	 * @return Sort direction
	 */
	public int getSortDirect() {
		return sortDirect;
	}


	/**
	 * Reset filter
	 */
	private void reset() {
		// Restores the constructor defaults and also returns orderBy to 0. locale is left
		// unchanged.
		active = false;
		author = ""; //$NON-NLS-1$
		type = ""; //$NON-NLS-1$
		name = ""; //$NON-NLS-1$
		dateEndMillis = -1;
		dateBegMillis = -1;
		hasDateBeg = false;
		hasDateEnd = false;
		sortDirect = SORT_DIR_ASCENDING;
		dateDirect = SORT_DIR_ASCENDING;
		orderBy = 0;
		lang = "ru"; //$NON-NLS-1$
	}

	/**
	 * Setter locale
	 *
	 * @param lang Locale
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Get locale
	 *
	 * @return Locale
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * Builds its locale from lang on each call, so it follows setLang, unlike the date getters. A
	 * pattern such as dd.MM.yyyy is returned as DD.MM.YYYY.
	 */
	public final String getSampleDate() {
		String result = ""; //$NON-NLS-1$
		Locale locale = new Locale(lang,""); //$NON-NLS-1$

		try {
			// 2 is DateFormat.MEDIUM. If the formatter is not a SimpleDateFormat, the cast fails
			// and the bundle's common.dateformat text is used instead.
			result = ((SimpleDateFormat) DateFormat.getDateInstance(2, locale)).toPattern().toUpperCase();
		} catch (Exception e) {
			result = (new BundleCache()).getString(locale, "common.dateformat").toUpperCase();
		}

		return result;
	}

	/**
	 * Ascending shows sort_true.gif, descending shows sort_false.gif, and any other column gets
	 * the blank image.
	 */
	public String getSortImage( int column ){

		String image = blankImage;
		if( getSortDirection( column ) == SORT_DIR_ASCENDING )
			image = sortTrueImage;

		if( getSortDirection( column ) == SORT_DIR_DESCENDING )
			image = sortFalseImage;

		return image;
	}

	/**
	 * Определить текущее направление сортировки по столбцу <b>column</b>
	 *
	 * @param column столбец, по которому определяется
	 *		напрвление сортировки
	 *
	 * @return направление сортировки
	 */
	public int getSortDirection( int column ) {
		// Only the current order column reports a direction. Every other column gets 0
		// (SORT_DIR_NONE).
		if( column == orderBy )
			return sortDirect;

		return 0;
	}

}
