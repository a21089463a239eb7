/*
 * Declares the database service contract on top of ConnectionPool: attaching to application
 * settings, installing, checking connections and credentials, cleaning up, and shutting down.
 */
package net.fenlenex.cms.base;

import java.sql.Connection;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.base.pool.ConnectionPool;
import net.fenlenex.cms.config.AppSettings;

public interface DatabaseService extends ConnectionPool {

    public static final int KIND_NONE = 0;
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_THIRD = 3;
    public static final int KIND_FOURTH = 4;

    void attach(AppSettings app) throws DatabaseException2, DatabaseException;

    boolean isConnectionValid(Connection connection);

    void cleanup(Connection connection);

    /**
     * Declares no checked exception, so any failure must come back through the int result or an
     * unchecked exception.
     */
    int checkDatabase(String host, String port, String user, String password, String database);

    void install(AppSettings app) throws DatabaseException2;

    /**
     * Shuts down the database service.
     */
    void shutdown() throws DatabaseException;

}
