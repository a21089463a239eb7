/*
 * Display row for a message list: the constructor turns the status code into an icon file name and
 * the timestamp into locale text, and the bean is read-only afterwards.
 */
package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.resource.BundleCache;

public class MessageListBean
{
  private long id;
  private String statusImage;
  private String author;
  private String theme;
  private String date;
  private boolean read;

  private BundleCache bundleCache = new BundleCache();

  /**
   * Leaves every field at its default, so getDate and getStatusimage return null.
   */
  public MessageListBean()
  {}

  public MessageListBean(long id, int status, String author, String theme,
                         long date, boolean read, Locale locale)
  {
    this.id = id;
    // Status 1 and 2 pick an icon; any other value leaves statusImage null.
    switch (status)
    {
      case 1:
        this.statusImage = "sys_message.gif";
        break;

      case 2:
        this.statusImage = "hum_message.gif";
        break;
    }

    this.author = author;
    this.theme = theme;
    StringBuffer dateTime = new StringBuffer();
    // Date part, a space, then the time part, both MEDIUM style in the given locale.
    dateTime.append(DateFormat.getDateInstance (DateFormat.MEDIUM, locale).format(new Date(date)))
            .append(" ").append(DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(new Date(date)));
    this.date = dateTime.toString();
    this.read = read;
  }

  public String getAuthor()
  {
    return author;
  }


  public String getDate()
  {
    return date;
  }

  public long getId()
  {
    return id;
  }

  public boolean isRead()
  {
    return read;
  }


  public String getTheme()
  {
    return theme;
  }

  public String getStatusimage()
  {
    return statusImage;
  }

}
