package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.BaseEvent;
import net.fenlenex.cms.event.TimedEvent;

/**
 * Events per user and site. updateEvent accepts only a TimedEvent, while addEvent takes any
 * BaseEvent. The desc flag is an int in getEvents but a long in getEventsInPeriod.
 */
public interface EventService {

    /**
     * Add a new event
     */
    public void addEvent(BaseEvent ev) throws DatabaseException;

    /**
     * Update an existing event
     */
    public void updateEvent(TimedEvent ev) throws DatabaseException;

    /**
     * Delete event
     * @param eventId - event to delete
     */
    public void deleteEvent(long eventId, long userId) throws DatabaseException;

    /**
     * Return events for given userID and siteID.
     */
    public BaseEvent[] getEvents(long userID, long siteID, long orderField, int desc) throws DatabaseException;

    /**
     * Return timed events for given userID and siteID.
     */
    public TimedEvent[] getEventsInPeriod(long userID, long siteID, long orderField, long desc, int limit) throws DatabaseException;

    /**
     * Set the read-flag
     */
    public void markEventRead(long eventId, long userID, long siteID) throws DatabaseException;
}
