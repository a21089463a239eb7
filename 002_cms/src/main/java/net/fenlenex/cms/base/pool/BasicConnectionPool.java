/*
 * A process-wide JDBC pool: getInstance builds one shared instance, and idle connections wait in a
 * static list whose monitor also guards the counters and all waiting. When the list is empty,
 * getConnection starts a thread that runs createConnection and then waits on the list. The worker
 * opens a connection through DriverManager and passes it to releaseConnection, which puts it on
 * the list and wakes the waiters. createdCount counts every connection opened and not yet
 * discarded, including those lent out, and createConnection stops adding once it reaches maxSize.
 * A failed open stores createError, which the waiting caller rethrows.
 */
package net.fenlenex.cms.base.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Runnable, so each new Thread(this) started in getConnection makes one createConnection attempt.
 */
public class BasicConnectionPool implements ConnectionPool, Runnable {

    // Driver params
    private String user = "";
    private String password = "";
    private String url = "";

    /**
     * It is raised before a connection is actually opened, and lowered again on a failed open, on
     * discard and on close.
     */
    private int createdCount = 0;

    /**
     * Set by a worker thread when an open fails. getConnection reads it and resets it while
     * holding the list lock.
     */
    private Exception createError = null;

    /**
     * Counts getInstance calls. The increment comes after construction, so registerDriver sees 0
     * only while the first instance is being built.
     */
    private static int driverCount = 0;
    private String driverClass = "";
    private int maxSize = 0;
    private static ArrayList freeConnections = new ArrayList();
    private static BasicConnectionPool instance = null;

    private BasicConnectionPool(String driverClass, String url, String user, String password, int maxSize) {
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;
        setMaxSize(maxSize);
        registerDriver();
    }

    protected void finalize() throws Throwable {
        closeAll();
    }

    /**
     * The parameters only matter on the first call. Later calls return the existing instance and
     * ignore them.
     */
    public static synchronized BasicConnectionPool getInstance(String driverClass, String url, String user, String password, int maxSize) {
        if (instance == null) {
            instance = new BasicConnectionPool(driverClass, url, user, password, maxSize);
        }
        ++driverCount;
        return instance;
    }

    private void registerDriver() {
        if (driverCount == 0) {
            try {
                // The driver class needs a public no-argument constructor. A failure here is only
                // logged, so the pool is still built and the error shows up later when an open
                // fails.
                DriverManager.registerDriver((Driver) Class.forName(driverClass).newInstance());
            } catch (Exception ex) {
                Log2.logError(getClass(), ex);
            }
        }
    }

    public Connection getConnection() throws GetConnectionException {
        Connection connection = null;
        synchronized (freeConnections) {
            // A loop rather than an if: notifyAll wakes every waiter, and another caller may take
            // the connection first. Also, createConnection adds nothing at the limit; with maxSize
            // 20 and all 20 lent out, the caller waits until a release or a discard notifies.
            while (freeConnections.isEmpty()) {
                createError = null;
                Thread t = new Thread(this);
                t.start();
                try {
                    // wait() gives up the list lock, which the worker thread needs to count and
                    // add its connection.
                    freeConnections.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new GetConnectionException(ie);
                }
                // A connection released in the meantime is preferred over reporting the error.
                if (createError != null && freeConnections.isEmpty()) {
                    Exception err = createError;
                    createError = null;
                    throw new GetConnectionException(err);
                }
            }

            connection = (Connection) freeConnections.remove(0);
            try {
                // A connection found closed is dropped from the count. The recursive call takes
                // the same lock again, which Java monitors allow.
                if (connection.isClosed()) {
                    createdCount--;
                    connection = getConnection();
                }
            } catch (SQLException e) {
                throw new GetConnectionException(e);
            }
        }
        synchronized (freeConnections) {
        System.err.println("free - " + freeConnections.size());
        System.err.println("createdConnections - " + createdCount);
        }
        return connection;
    }


    public void releaseConnection(Connection con) {
        try {
            if (con == null) {
                return;
            }
            // A closed connection is not put back. Discarding it wakes the waiters, so one of them
            // loops and starts a new open.
            if (con.isClosed()) {
                discardConnection();
                return;
            }
        } catch (Exception ex) {
            discardConnection();
            return;
        }
        synchronized (freeConnections) {
            try {
                // A connection goes back on the free list only while createdCount is at most the
                // maximum. Otherwise it is closed.
                if (createdCount <= getMaxSize()) {
                    freeConnections.add(con);
                    freeConnections.notifyAll();
                } else {
                    con.close();
                    createdCount--;
                }
            } catch (SQLException ex) {
                Log2.logError(getClass(), ex);
            }
        }
        synchronized (freeConnections) {
        System.err.println("free - " + freeConnections.size());
                System.err.println("createdConnections - " + createdCount);
        }
    }

    /**
     * Releases a slot in the count without adding a connection, and wakes the waiters so one can
     * trigger a new open.
     */
    private void discardConnection() {
        synchronized (freeConnections) {
            createdCount--;
            freeConnections.notifyAll();
        }
    }

    /**
     * Closes only idle connections; those lent out stay counted. A connection whose close throws
     * is still cleared from the list but keeps its count.
     */
    public void closeAll() {
        synchronized (freeConnections) {
            for (Iterator iter = freeConnections.iterator(); iter.hasNext();) {
                try {
                    Connection element = (Connection) iter.next();
                    if (element != null) {
                        element.close();
                        createdCount--;
                    }
                } catch (SQLException ex) {
                    Log2.logError(getClass(), ex);
                }
            }
            freeConnections.clear();
        }
    }

    /**
     * Zero or a negative value falls back to DEFAULT_MAX_SIZE, so setMaxSize(0) gives 20. MIN_SIZE
     * and MAX_SIZE are not applied here.
     */
    public int setMaxSize(int max) {
        maxSize = max;
        if (maxSize <= 0) {
            maxSize = DEFAULT_MAX_SIZE;
        }
        return getMaxSize();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getFreeCount() {
        return freeConnections.size();
    }

    public int getCreatedCount() {
        return createdCount;
    }

    /**
     * Any failure undoes the increment from createConnection and wakes the caller so it can see
     * createError.
     */
    public void run() {
        try {
            createConnection();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            synchronized (freeConnections) {
                createdCount--;
                createError = e;
                freeConnections.notifyAll();
            }
        }
    }

    private void createConnection() throws SQLException {
        synchronized (freeConnections) {
            // At the limit this returns without notifying anyone, so waiters depend on a later
            // release or discard.
            if (createdCount >= getMaxSize()) {
                return;
            }
            createdCount++;
        }
        Connection con = null;
        // Credentials are passed only when both are non-null. Otherwise the URL alone is used.
        if (user != null && password != null) {
            con = DriverManager.getConnection(url, user, password);
        } else {
            con = DriverManager.getConnection(url);
        }
        // Handing the new connection to releaseConnection puts it on the free list and wakes any
        // waiters. It was already counted before it was opened.
        synchronized (freeConnections) {
            releaseConnection(con);
        }
    }
}
