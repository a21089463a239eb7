package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.BaseEvent;
import net.fenlenex.cms.event.TimedEvent;

/**
 * Events per user and site. logTimedEvent accepts only a TimedEvent, while addEvent takes any
 * BaseEvent.
 */
public interface EventService {

    /**
     * Add a new event
     */
    public void addEvent(BaseEvent ev) throws DatabaseException;

    /**
     * Add a new timed event
     */
    public void logTimedEvent(TimedEvent ev) throws DatabaseException;

    /**
     * Delete the system events in the given period
     * @param fromDate - start of the period
     */
    public void deleteEvents(long fromDate, long toDate) throws DatabaseException;

    /**
     * Return the system events for given userID, period and event type.
     */
    public BaseEvent[] getEvents(long userID, long from, long to, int event) throws DatabaseException;

    /**
     * Return timed events for given userID and siteID.
     */
    public TimedEvent[] getEventsInPeriod(long siteID, long userID, long from, long to, int event) throws DatabaseException;

    /**
     * Delete the events of the site in the given period
     */
    public void deleteSiteEvents(long siteID, long fromDate, long toDate) throws DatabaseException;
}
