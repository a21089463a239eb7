/*
 * Turns one TimedEvent into the display strings of an event list row, using the given locale.
 * Every value is computed once in the constructor; the setters only replace the stored value and
 * nothing is recomputed from the event later.
 */
package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.event.TimedEvent;
import net.fenlenex.cms.event.EventLog;

public class EventListBean
{
  /**
   * Stays "none" unless setSite is called, since the constructor takes nothing for it from the
   * event.
   */
  private String site = "none";
  private String author;
  private String host;
  private String datetime;
  private long eventId;
  private String description;

  public EventListBean(TimedEvent event, Locale locale)
  {
    author = event.getSource();
    host = "";
    // MEDIUM date and MEDIUM time styles, so field order and separators follow the given locale.
    datetime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date(event.getDuration()));
    eventId = event.getType();
    description = EventLog.formatEventMessage(event, locale);
  }

  public String getSite()
  {
    return site;
  }

  public void setSite(String site)
  {
    this.site = site;
  }

  public String getAuthor()
  {
    return author;
  }

  public void setAuthor(String author)
  {
    this.author = author;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getDatetime()
  {
    return datetime;
  }

  public void setDatetime(String datetime)
  {
    this.datetime = datetime;
  }

  public long getEventId()
  {
    return eventId;
  }

  public void setEventId(long eventId)
  {
    this.eventId = eventId;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
}
