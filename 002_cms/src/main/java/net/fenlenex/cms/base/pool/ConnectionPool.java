package net.fenlenex.cms.base.pool;

import java.sql.Connection;

import net.fenlenex.cms.base.exception.GetConnectionException;

public interface ConnectionPool {

    /**
     * Both pools fall back to this size when setMaxSize gets zero or a negative value.
     */
    int DEFAULT_MAX_SIZE = 20;

    int MIN_SIZE = 10;

    int MAX_SIZE = 1000;

    /**
     * Get connection from pool.
     */
    public Connection getConnection() throws GetConnectionException;

    /**
     * Return connection to pool.
     */
    public void releaseConnection(Connection connection);

    /**
     * Close all connections.
     */
    public void closeAll();

    /**
     * Set Max size of the pool.
     */
    public int setMaxSize(int max);

    /**
     * Get Max size of the pool.
     */
    public int getMaxSize();
}
