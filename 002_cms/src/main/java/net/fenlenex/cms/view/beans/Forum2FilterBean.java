/*
 * Holds the search criteria, sort state and paging position of a filtered user list and formats
 * them for display. Text setters turn null into an empty string, and for login, nik and surname a
 * "-" too. Dates are epoch milliseconds where -1 means unset, with a flag that each date setter
 * keeps in step. Picking the current sort column again flips its direction, while another column
 * starts ascending.
 */
package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.resource.BundleCache;

public class Forum2FilterBean
{
  private boolean active = false;
  private String email;
  private String login;

  private String status;
  private String nik;
  private String surname;
  private long dateBeg;
  private long dateEnd;
  private boolean hasDateEnd;
  private boolean hasDateBeg;
  private int dateDirect;
  private int orderBy = Forum2FilterBean.EMAIL_SORT;
  private int sortDirect;
  private String lang;
  private Locale locale;
  /**
   * Direction values are bit flags: NONE is 0, so OR-ing it in leaves a value unchanged, and
   * ascending with descending gives 3, which getDateDirect uses for a range with both bounds.
   */
  public static final int SORT_DIR_ASCENDING = 0x1;
  public static final int SORT_DIR_DESCENDING = 0x2;
  public static final int SORT_DIR_NONE = 0x0;
  /**
   * Column codes run from 0 to 5; -1 stands for no valid column after a bad setOrderBy argument.
   */
  public static final int EMAIL_SORT = 0x3;
  public static final int LOGIN_SORT = 0x0;
  public static final int STATUS_SORT = 0x4;
  public static final int DATE_REGISTRATION_SORT = 0x5;
  public static final int NIK_SORT = 0x1;
  public static final int SURNAME_SORT = 0x2;
  private static final String sortTrueImage = "sort_true.gif";
  private static final String sortFalseImage = "sort_false.gif";
  private static final String blankImage = "t.gif";
  private int groupSize = 20;
  private int currentGroup = 0;

  public Forum2FilterBean()
  {
    super();
    email = "";
    login = "";
    nik = "";
    surname = "";
    status = "-1";
    hasDateBeg = false;
    hasDateEnd = false;
    sortDirect = Forum2FilterBean.SORT_DIR_NONE |Forum2FilterBean.SORT_DIR_ASCENDING;
    // The casts keep the product in long arithmetic: ten days is 864,000,000 ms and still fits an
    // int, but 25 days, 2,160,000,000 ms, would overflow it.
    setDateBeg(System.currentTimeMillis() - (long)10 * (long)24 * (long)60 * (long)60 * (long)1000);
    setDateEnd(System.currentTimeMillis());
    dateDirect = Forum2FilterBean.SORT_DIR_NONE |Forum2FilterBean.SORT_DIR_ASCENDING;
    lang = "ru";
    locale = new Locale(lang,"");
  }

  public Forum2FilterBean(String language)
  {
    this();
    locale = new Locale(language,"");
    setLang(language);

  }

  /**
   * Recomputes the value from the two flags on every call, discarding whatever was stored: begin
   * only gives 1, end only 2, both 3, neither 0.
   */
  public int getDateDirect()
  {
    dateDirect = Forum2FilterBean.SORT_DIR_NONE;
    if (hasDateBeg)
    {
      dateDirect =  Forum2FilterBean.SORT_DIR_NONE |Forum2FilterBean.SORT_DIR_ASCENDING;
    }
    if (hasDateEnd)
    {
      dateDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_DESCENDING;
    }
    if (hasDateBeg && hasDateEnd)
    {
      dateDirect = Forum2FilterBean.SORT_DIR_NONE |Forum2FilterBean.SORT_DIR_ASCENDING | Forum2FilterBean.SORT_DIR_DESCENDING;
    }
    return dateDirect;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public String getActive()
  {
    return active ? "on" : "off";
  }

  public String getDateBeg()
  {
    String dateText = "";
    // Unset (-1) and zero both give an empty string rather than a formatted date.
    if (dateBeg > 0)
    {
      dateText = DateFormat.getDateInstance(DateFormat.MEDIUM,locale).format(new Date(dateBeg));
    }
    return dateText;
  }
  public String getDateEnd()
  {
    String dateText = "";
    if (dateEnd > 0)
    {
      dateText = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(dateEnd));
    }
    return dateText;
  }

  public long getLongDateBeg()
  {
    return dateBeg;

  }

  public long getLongDateEnd()
  {
    return dateEnd;
  }

  public void setDateBeg(long long_date)
  {
    dateBeg = long_date;
    // Only -1 clears the flag; 0 still counts as a set bound even though getDateBeg shows it as
    // empty.
    hasDateBeg = dateBeg != -1;
  }
  /**
   * Expects epoch milliseconds as decimal text, not a formatted date; null or unparsable text,
   * such as "abc", becomes -1 and clears the flag.
   */
  public void setDateEnd(String date)
  {
    try
    {
      dateEnd = Long.parseLong(date);
    }
    catch (NumberFormatException ex)
    {
      dateEnd = -1;
    }
    hasDateEnd = dateEnd != -1;
  }

  public void setDateBeg(String date)
  {
    try
    {
      dateBeg = Long.parseLong(date);
    }
    catch (NumberFormatException ex)
    {
      dateBeg = -1;
    }
    hasDateBeg = dateBeg != -1;
  }

  public void setDateEnd(long long_date)
  {
    dateEnd = long_date;
    hasDateEnd = dateEnd != -1;
  }

  public void setLogin(String login)
  {
    // Trimmed only for the check: " - " clears the login, but " x " is stored with its spaces.
    if (login == null || login.trim().equals("-"))
    {
      this.login = "";
    }
    else
    {
      this.login = login;
    }
  }

  public String getLogin()
  {
    return login;
  }

  public void setNik(String _nik)
  {
    if (_nik == null || _nik.trim().equals("-"))
    {
      nik = "";
    }
    else
    {
      nik = _nik;
    }
  }

  public String getNik()
  {
    return nik;
  }

  public void setSurname(String _surname)
  {
    if (_surname == null || _surname.trim().equals("-"))
    {
      surname = "";
    }
    else
    {
      surname = _surname;
    }
  }

  public String getSurname()
  {
    return surname;
  }

  public void setStatus(String _status)
  {
    status = (_status == null)?"-1":_status;
  }

  public String getStatus()
  {
    return status;
  }

  public void setEmail(String _email)
  {
    email = (_email == null)?"":_email;
  }

  public String getEmail()
  {
    return email;
  }

  /**
   * Unparsable text sets the column to -1 and returns early, leaving the direction as it was.
   * Otherwise, starting from the default EMAIL_SORT ascending, "3" gives descending, "3" again
   * gives ascending, and "0" switches to login ascending; any negative number is stored as -1.
   */
  public void setOrderBy(String order_by)
  {
    int order = -1;
    try
    {
      order = Integer.parseInt(order_by);
    }
    catch (NumberFormatException ex)
    {
      orderBy = -1;
      return;
    }

    if (order == orderBy)
    {
      if ((sortDirect & Forum2FilterBean.SORT_DIR_ASCENDING) > 0)
      {
        sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_DESCENDING;
      }
      else
      {
        sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING;
      }
    }
    else
    {
      orderBy = (order < 0) ? -1 : order;
      sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING;
    }
  }

  public void setOrderBy(int order_by)
  {
    if (order_by == orderBy)
    {
      if ((sortDirect & Forum2FilterBean.SORT_DIR_ASCENDING) > 0)
      {
        sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_DESCENDING;
      }
      else
      {
        sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING;
      }
    }
    else
    {
      orderBy = (order_by < 0) ? -1 : order_by;
      sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING;
    }
  }

  public int getOrderBy()
  {
    return orderBy;
  }

  public int getSortDirect()
  {
    return sortDirect;
  }




  /**
   * Clears every criterion and unsets both dates, unlike the constructor's ten-day range and
   * status "-1"; sorting returns to login ascending. Locale, page size and page number are left
   * alone.
   */
  private void reset()
  {
    active = false;
    status = "";
    surname = "";
    nik = "";
    login = "";
    email = "";
    dateEnd = -1;
    dateBeg = -1;
    hasDateBeg = false;
    hasDateEnd = false;
    sortDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING;
    dateDirect = Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING;
    orderBy = Forum2FilterBean.LOGIN_SORT;
    lang = "ru";
  }

  public void setLang(String language)
  {
    lang = language;
  }

  public String getLang()
  {
    return lang;
  }

  public final String getSampleDate()
  {
    String dateformat = "";
    // Built from lang rather than the locale field, so setLang alone changes this result but not
    // the date getters.
    Locale loc = new Locale(lang,"");
    try
    {
      // Upper-cases the MEDIUM pattern, so a pattern such as dd.MM.yyyy becomes DD.MM.YYYY. If the
      // format is not a SimpleDateFormat the cast throws and the bundle key common.dateformat is
      // used instead.
      dateformat = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, loc)).toPattern().toUpperCase();
    }
    catch (Exception ex)
    {
      dateformat = new BundleCache().getString(loc, "common.dateformat").toUpperCase();
    }

    return dateformat;
  }

  public String getSortImage(int column)
  {
    String image = Forum2FilterBean.blankImage;
    // Only the active column gets an arrow image; every other column, and a direction of 3, keeps
    // the blank image.
    if (getSortDirection(column) == (Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_ASCENDING))
    {
      image = Forum2FilterBean.sortTrueImage;
    }
    if (getSortDirection(column) == (Forum2FilterBean.SORT_DIR_NONE | Forum2FilterBean.SORT_DIR_DESCENDING))
    {
      image = Forum2FilterBean.sortFalseImage;
    }
    return image;
  }

  public int getSortDirection(int column)
  {
    if (column == orderBy)
    {
      return sortDirect;
    }
    return Forum2FilterBean.SORT_DIR_NONE;
  }

  public int getGroupSize()
  {
    return groupSize;
  }

  public void setGroupSize(int groupSize)
  {
    this.groupSize = groupSize;
  }

  public int getCurrentGroup()
  {
    return currentGroup;
  }

  public void setCurrentGroup(int currentGroup)
  {
    this.currentGroup = currentGroup;
  }

  public void setCurrentGroup(String currentGroup)
  {
    // Must not be null, since equals is called on it. Empty or non-numeric text leaves the current
    // page unchanged.
    if (!currentGroup.equals(""))
    {
      try
      {
        this.currentGroup = Integer.parseInt(currentGroup);
      }
      catch (Exception ex)
      {}
    }
  }

}
