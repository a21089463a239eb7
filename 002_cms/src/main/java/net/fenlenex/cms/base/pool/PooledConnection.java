/*
 * An abstract java.sql.Connection wrapper that forwards each call to the wrapped connection,
 * except close(). close() gives the wrapped connection back to its ConnectionPool through
 * releaseConnection and then drops the reference. A null delegate is what marks the wrapper as
 * closed, and isClosed reports that state. Being abstract, it has to be subclassed, and
 * getDelegate gives subclasses the underlying connection. finalize also returns the connection,
 * for wrappers that are collected without being closed.
 */
package net.fenlenex.cms.base.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

/**
 * This class is designed to accept the connection
 * and it's only difference from connection itself is
 * that it can be returned to pool.
 */
public abstract class PooledConnection implements Connection {

  /**
   * Becomes null once returnToPool runs. From then on every forwarding call dereferences null.
   */
  private Connection delegate;
  /**
   * The pool that receives the delegate when the wrapper is closed or finalized.
   */
  private ConnectionPool pool;

  /**
   * Neither argument is checked here. A null pool only fails later, when close or finalize runs.
   */
  protected PooledConnection(ConnectionPool pool, Connection delegate) {
    this.pool = pool;
    this.delegate = delegate;
  }

  /**
   * Statements are created on the delegate, so under JDBC their getConnection returns the
   * delegate, not this wrapper.
   */
  public Statement createStatement() throws SQLException {
    return delegate.createStatement();
  }

  public PreparedStatement prepareStatement(String sql)
          throws SQLException {
    return delegate.prepareStatement(sql);
  }

  public CallableStatement prepareCall(String sql)
          throws SQLException {
    return delegate.prepareCall(sql);
  }

  public String nativeSQL(String sql)
          throws SQLException {
    return delegate.nativeSQL(sql);
  }

  /**
   * The setting is applied to the delegate, so it stays in place when that same object goes back
   * to the pool.
   */
  public void setAutoCommit(boolean autoCommit)
          throws SQLException {
    delegate.setAutoCommit(autoCommit);
  }

  public boolean getAutoCommit()
          throws SQLException {
    return delegate.getAutoCommit();
  }

  public void commit()
          throws SQLException {
    delegate.commit();
  }

  /**
   * close() neither commits nor rolls back, so uncommitted work stays on the delegate as it goes
   * back to the pool.
   */
  public void rollback()
          throws SQLException {
    delegate.rollback();
  }

  public void close()
          throws SQLException {
    // The delegate stays open and goes back to the pool. After this, any forwarding method fails
    // on a null delegate, while isClosed() returns true.
    returnToPool();
  }

  public boolean isClosed()
          throws SQLException {
    // True after close() on this wrapper, or when the underlying connection is itself closed.
    return delegate == null || delegate.isClosed();
  }

  public DatabaseMetaData getMetaData()
          throws SQLException {
    return delegate.getMetaData();
  }

  /**
   * Like auto-commit, read-only mode stays on the pooled delegate once this wrapper is closed.
   */
  public void setReadOnly(boolean readOnly)
          throws SQLException {
    delegate.setReadOnly(readOnly);
  }

  public boolean isReadOnly()
          throws SQLException {
    return delegate.isReadOnly();
  }

  public void setCatalog(String catalog)
          throws SQLException {
    delegate.setCatalog(catalog);
  }

  public String getCatalog()
          throws SQLException {
    return delegate.getCatalog();
  }

  /**
   * The isolation level also stays on the delegate for whoever gets it next from the pool.
   */
  public void setTransactionIsolation(int level)
          throws SQLException {
    delegate.setTransactionIsolation(level);
  }

  public int getTransactionIsolation()
          throws SQLException {
    return delegate.getTransactionIsolation();
  }

  public SQLWarning getWarnings()
          throws SQLException {
    return delegate.getWarnings();
  }

  public void clearWarnings()
          throws SQLException {
    delegate.clearWarnings();
  }

  public Statement createStatement(int resultSetType,
          int resultSetConcurrency)
          throws SQLException {
    return delegate.createStatement(resultSetType,
            resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(String sql,
          int resultSetType,
          int resultSetConcurrency)
          throws SQLException {
    return delegate.prepareStatement(sql, resultSetType,
            resultSetConcurrency);
  }

  public CallableStatement prepareCall(String sql,
          int resultSetType,
          int resultSetConcurrency)
          throws SQLException {
    return delegate.prepareCall(sql, resultSetType,
            resultSetConcurrency);
  }

  public Map getTypeMap()
          throws SQLException {
    return delegate.getTypeMap();
  }

  public void setTypeMap(Map map)
          throws SQLException {
    delegate.setTypeMap(map);
  }

  public void setHoldability(int holdability) throws SQLException {
    delegate.setHoldability(holdability);
  }

  public int getHoldability() throws SQLException {
    return delegate.getHoldability();
  }

  public Savepoint setSavepoint() throws SQLException {
    return delegate.setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    return delegate.setSavepoint(name);
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    delegate.rollback(savepoint);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    delegate.releaseSavepoint(savepoint);
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return delegate.prepareStatement(sql, autoGeneratedKeys);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return delegate.prepareStatement(sql, columnIndexes);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return delegate.prepareStatement(sql, columnNames);
  }

  /**
   * Runs super.finalize first and then returns the delegate. If close() already ran, the delegate
   * is null, and BasicConnectionPool and DriverConnectionPool both ignore a null release.
   */
  protected void finalize() throws Throwable {
    super.finalize();
    returnToPool();
  }

  /**
   * Return underlaying connection.
   */
  protected Connection getDelegate() {
    // Returns null after close().
    return delegate;
  }

  /**
   * Calling it a second time passes null to the pool, because the first call clears the reference.
   */
  private void returnToPool() {
    pool.releaseConnection(delegate);
    delegate = null;
  }
}
