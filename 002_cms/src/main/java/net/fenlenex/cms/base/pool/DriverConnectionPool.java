/*
 * Hands every caller the same JDBC connection, opened on first use and opened again once it is
 * found closed or its state cannot be read. initialize must run exactly once before getInstance: a
 * second call throws CoreException, and getInstance called before it throws
 * ConnectionPoolNotInitializedException. releaseConnection and closeAll do nothing, so the shared
 * connection stays open. maxSize is stored but does not limit anything here.
 */
package net.fenlenex.cms.base.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.do_.errors.ConnectionPoolNotInitializedException;
import net.fenlenex.cms.base.do_.errors.CoreException;
import net.fenlenex.cms.logic.util.Log2;

public class DriverConnectionPool implements ConnectionPool {

    private static DriverConnectionPool instance = null;
    private String driverClass = null;
    private String url = null;
    private String user = null;
    private String password = null;
    private Connection connection = null;
    private Object lock = new Object();
    private int maxSize;

    /**
     * A driver that cannot be loaded becomes an InstantiationException that names the class.
     * Because instance is assigned only after construction, a failed initialize leaves instance
     * null and can be called again.
     */
    private DriverConnectionPool(String driverClass, String url, String user, String password, int maxSize) throws InstantiationException {
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;
        try {
            DriverManager.registerDriver((Driver) Class.forName(driverClass).newInstance());
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new InstantiationException("Can't load JDBC driver '" + driverClass + "'");
        }
        setMaxSize(maxSize);
    }

    public static void initialize(String driverClass, String url, String user, String password, int maxSize)
            throws CoreException, InstantiationException {
        if (instance != null) {
            throw new CoreException();
        }
        instance = new DriverConnectionPool(driverClass, url, user, password, maxSize);
    }

    public static DriverConnectionPool getInstance() throws ConnectionPoolNotInitializedException {
        if (instance == null) {
            throw new ConnectionPoolNotInitializedException();
        }
        return instance;
    }

    public Connection getConnection() throws GetConnectionException {
        // The lock makes the check and the open a single step, so callers arriving together get
        // one connection rather than each opening its own.
        synchronized (lock) {
        try {
            // If isClosed itself throws, the connection is treated as closed and reopened.
            if (connection == null || connection.isClosed()) {
                connection = null;
            }
        } catch (SQLException e) {
            connection = null;
        }
        try {
            if (connection == null) {
                connection = openConnection();
            }
        } catch (SQLException ex) {
            throw new GetConnectionException(ex);
        }
        // Every caller gets the same Connection object until it is found closed.
        return connection;
        }
    }

    public void releaseConnection(Connection connection) {
    }

    public void closeAll() {
    }

    /**
     * Zero or a negative value becomes DEFAULT_MAX_SIZE (20).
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

    protected void finalize() throws Throwable {
        closeAll();
    }

    private Connection openConnection() throws SQLException {
        Connection con = null;
        // Credentials are used only when both are non-null. Otherwise only the URL is passed.
        if (this.user != null && password != null) {
            con = DriverManager.getConnection(this.url, user, password);
        } else {
            con = DriverManager.getConnection(this.url);
        }
        return con;
    }
}
