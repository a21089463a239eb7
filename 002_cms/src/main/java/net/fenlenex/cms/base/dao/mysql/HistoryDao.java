/*
 * Stores event records in a MySQL history table and reads them back, moving older rows into
 * history_backup each time one is written. Both insert methods first call backupHistory with the
 * event's getDuration() value minus RETENTION_MS, then insert the new row, whose payload goes in
 * through setObject. The two query methods build their SQL by appending optional filters and turn
 * each row into a DispatchedEvent through readSystemEvent or readSiteEvent, which deserialize that
 * payload. Every public method borrows a connection from the shared ConnectionPool singleton and
 * hands it back in a finally block.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.EventService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.event.BaseEvent;
import net.fenlenex.cms.event.DispatchedEvent;
import net.fenlenex.cms.event.TimedEvent;
import net.fenlenex.cms.logic.util.Log2;

public class HistoryDao
    implements EventService
{

    private ConnectionPool connections;
    /**
     * 7 * 3600 * 24 * 1000 = 604,800,000, seven days in milliseconds, which still fits in an int
     * (limit 2,147,483,647).
     */
    private static final int RETENTION_MS = 7 * 3600 * 24 * 1000;


    public HistoryDao()
    {
        connections = ConnectionPool.getInstance();
    }

    public void addEvent(BaseEvent event) throws DatabaseException
    {
        Connection c;
        c = null;
        try
        {
            c = connections.getConnection();
			// Runs before the insert on its own pool connection, so two connections are held at
			// once; with a getDuration() of 1,000,000,000 the cutoff is 395,200,000. An
			// SQLException from it reaches the catch below, so the new row is then not inserted.
			backupHistory(event.getDuration() - RETENTION_MS);
            PreparedStatement s = c.prepareStatement("INSERT INTO history (userId, datetime, eventId, description) VALUES (?, ?, ?, ?)");
            try
            {
            s.setLong(1, event.getTime());
            s.setLong(2, event.getDuration());
            s.setInt(3, event.getType());
            s.setObject(4, event.getPayload());
            s.executeUpdate();
            }
            finally
            {
                s.close();
            }
        }
        catch(Exception ex)
        {
            // Any failure, including one from backupHistory, is logged and wrapped, with
            // ex.toString() appended straight after the fixed message text.
            Log2.logError(getClass(), ex);
            throw new DatabaseException((new StringBuffer()).append("An error has been occured in addSysEventMySQL").append(ex.toString()).toString(), ex);
        }
        finally
        {
            // Reached even when getConnection failed, so c may still be null here.
            connections.releaseConnection(c);
        }
    }

    public void logTimedEvent(TimedEvent siteEvent) throws DatabaseException
    {
        Connection c;
        c = null;
        try
        {
            c = connections.getConnection();
			backupHistory(siteEvent.getDuration() - RETENTION_MS);
            // Same flow as addEvent, but the row also gets a siteId, taken from getTimestamp().
            PreparedStatement s = c.prepareStatement("INSERT INTO history (siteId, userId, datetime, eventId, description) VALUES (?, ?, ?, ?, ?)");
            try
            {
            s.setLong(1, siteEvent.getTimestamp());
            s.setLong(2, siteEvent.getTime());
            s.setLong(3, siteEvent.getDuration());
            s.setInt(4, siteEvent.getType());
            s.setObject(5, siteEvent.getPayload());
            s.executeUpdate();
            }
            finally
            {
                s.close();
            }
        }
        catch(Exception ex)
        {
            Log2.logError(getClass(), ex);
            throw new DatabaseException((new StringBuffer()).append("An error has been occured in addSiteEventMySQL").append(ex.toString()).toString(), ex);
        }
        finally
        {
            connections.releaseConnection(c);
        }
    }

    public BaseEvent[] getEvents(long id, long from, long to, int event)
        throws DatabaseException
    {
        ArrayList events = new ArrayList();
        Connection c = null;
        // Inner join with users, so history rows with no matching user are left out; only rows
        // with siteId 0 are read.
        String query = "SELECT users.firstname as uname, users.lastname as lname, history.datetime as datetime, history.eventId as event, history.description as descr FROM history, users WHERE history.userId = users.ID AND history.siteId = 0";
        // Each filter is optional; an id of 0 or less skips the user filter.
        if(id > 0L)
            query = (new StringBuffer()).append(query).append(" AND users.id = ").append(id).toString();
        // The range applies when either bound is positive and includes both ends; from 100 with to
        // 0 gives BETWEEN 100 AND 0, which MySQL matches against no row.
        if(from > 0L || to > 0L)
            query = (new StringBuffer()).append(query).append(" AND datetime BETWEEN ").append(from).append(" AND ").append(to).toString();
        // A negative event, such as -1, returns every event type.
        if(event >= 0)
            query = (new StringBuffer()).append(query).append(" AND history.eventId = ").append(event).toString();
        try
        {
            c = connections.getConnection();
            Statement s = c.createStatement();
            // Newest rows come first; an empty result yields a zero-length array.
            ResultSet rs = s.executeQuery((new StringBuffer()).append(query).append(" ORDER BY history.datetime DESC").toString());
            while(rs.next())
                events.add(readSystemEvent(rs));
            rs.close();
            s.close();
            BaseEvent bodyList[] = new BaseEvent[events.size()];
            events.toArray(bodyList);
            return bodyList;
        }
        catch(Exception ex)
        {
            Log2.logError(getClass(), ex);
            throw new DatabaseException((new StringBuffer()).append("An error has been occured in getAllSystemEventsMySQL").append(ex.toString()).toString(), ex);
        }
        finally
        {
            connections.releaseConnection(c);
        }
    }

    public TimedEvent[] getEventsInPeriod(long site, long id, long from, long to, int event)
        throws DatabaseException
    {
        ArrayList events = new ArrayList();
        Connection c = null;
        // LEFT JOIN keeps history rows with no matching user, and IFNULL turns their missing names
        // into empty strings, so their source reads as a single space. The user filter appended
        // below still compares users.id, so with id > 0 those unmatched rows drop out.
        String query = (new StringBuffer()).append("SELECT IFNULL(users.firstname,'') as uname, IFNULL(users.lastname,'') as lname, history.datetime as datetime, history.eventId as event, history.description as descr FROM history LEFT JOIN users ON history.userId = users.ID WHERE history.siteId = ").append(site).toString();
        if(id > 0L)
            query = (new StringBuffer()).append(query).append(" AND users.id = ").append(id).toString();
        if(from > 0L || to > 0L)
            query = (new StringBuffer()).append(query).append(" AND datetime BETWEEN ").append(from).append(" AND ").append(to).toString();
        if(event >= 0)
            query = (new StringBuffer()).append(query).append(" AND history.eventId = ").append(event).toString();
        try
        {
            c = connections.getConnection();
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery((new StringBuffer()).append(query).append(" ORDER BY history.datetime DESC").toString());
            while(rs.next())
                events.add(readSiteEvent(rs));
            rs.close();
            s.close();
            TimedEvent bodyList[] = new TimedEvent[events.size()];
            events.toArray(bodyList);
            return bodyList;
        }
        catch(Exception ex)
        {
            Log2.logError(getClass(), ex);
            throw new DatabaseException((new StringBuffer()).append("An error has been occured in getAllSiteEventsMySQL").append(ex.toString()).toString(), ex);
        }
        finally
        {
            connections.releaseConnection(c);
        }
    }

	/**
	 * Copies rows whose datetime is below hour into history_backup and deletes them from history
	 * only when the copy inserted at least one row. The INSERT ... SELECT * relies on history
	 * having its columns in the order id, siteId, userId, datetime, description, eventId.
	 */
	public void backupHistory(long hour) throws SQLException {
		Connection c = null;
		try {
			c = connections.getConnection();
			Statement st = c.createStatement();
			try {
			String query = "INSERT INTO `history_backup` (id, siteId, userId, datetime, description, eventId) SELECT * FROM `history` WHERE `history`.datetime < "+hour;
			int result = st.executeUpdate(query);
			if (result > 0) {
				query = "DELETE FROM `history` WHERE datetime < "+hour;			
				st.executeUpdate(query);
			}
			} finally {
				st.close();
			}
		}catch (GetConnectionException ex) {
			Log2.logError(getClass(), ex);
		} finally {
			connections.releaseConnection(c);
		}
	}

	/**
	 * Deletes rows with siteId 0 whose datetime lies between fromDate and toDate, both ends
	 * included; unlike the query methods, both bounds are always applied.
	 */
	public void deleteEvents(long fromDate, long toDate) throws DatabaseException {
		Connection c = null;
		try {
			c = connections.getConnection();
			Statement s = c.createStatement();
			s.executeUpdate("DELETE FROM history WHERE siteId = 0 AND datetime BETWEEN "+ fromDate + " AND " + toDate);
			s.close();
		} catch(Exception ex) {
			Log2.logError(getClass(), ex);
			throw new DatabaseException((new StringBuffer()).append("An error has been occured in deleteAllSystemEventsMySQL()").append(ex.toString()).toString(), ex);
		} finally {
			connections.releaseConnection(c);
		}
	}

	/**
	 * Same as deleteEvents, but for the given siteId.
	 */
	public void deleteSiteEvents(long site,long fromDate,	long toDate) throws DatabaseException {
		Connection c = null;
		try {
			c = connections.getConnection();
			Statement s = c.createStatement();
			s.executeUpdate("DELETE FROM history WHERE siteId = "+site+" AND datetime BETWEEN "+ fromDate + " AND " + toDate);
			s.close();
		} catch(Exception ex) {
			Log2.logError(getClass(), ex);
			throw new DatabaseException((new StringBuffer()).append("An error has been occured in deleteAllSystemEventsMySQL()").append(ex.toString()).toString(), ex);
		} finally {
			connections.releaseConnection(c);
		}
	}

	/**
	 * Builds a DispatchedEvent from one joined row: the source is first name, a space and last
	 * name, and the datetime column goes back into setDuration, matching how addEvent wrote it.
	 */
	private BaseEvent readSystemEvent(ResultSet rs) throws SQLException, java.io.IOException, ClassNotFoundException {
        BaseEvent event = new DispatchedEvent();
        event.setSource((new StringBuffer()).append(rs.getString("uname")).append(" ").append(rs.getString("lname")).toString());
        event.setDuration(rs.getLong("datetime"));
        event.setType(rs.getInt("event"));
        // An IOException or ClassNotFoundException while deserializing propagates to getEvents,
        // which wraps it in DatabaseException and returns no events.
        event.setPayload(new java.io.ObjectInputStream(rs.getBinaryStream("descr")).readObject());
        return event;
	}

	/**
	 * Same mapping as readSystemEvent, returned as a TimedEvent for getEventsInPeriod.
	 */
	private TimedEvent readSiteEvent(ResultSet rs) throws SQLException, java.io.IOException, ClassNotFoundException {
		DispatchedEvent event = new DispatchedEvent();
		event.setSource((new StringBuffer()).append(rs.getString("uname")).append(" ").append(rs.getString("lname")).toString());
		event.setDuration(rs.getLong("datetime"));
		event.setType(rs.getInt("event"));
		// The payload was stored by setObject as a serialized object; the driver hands back its bytes.
		event.setPayload(new java.io.ObjectInputStream(rs.getBinaryStream("descr")).readObject());
		return event;
	}

}
