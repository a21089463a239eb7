/*
 * A mutable holder for the request and response that callers set before binding it to a thread.
 * Connections are taken from and returned to the shared ConnectionPool singleton, so each
 * getConnection should be paired with freeConnection.
 */
package net.fenlenex.cms.context.thread;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.context.Context;

public class DefaultContext
  implements Context
{
  private HttpServletRequest request;
  private HttpServletResponse response;

  public HttpServletRequest getRequest()
  {
    return this.request;
  }

  public void setRequest(HttpServletRequest request)
  {
    this.request = request;
  }

  public HttpServletResponse getResponse()
  {
    return this.response;
  }

  public void setResponse(HttpServletResponse response)
  {
    this.response = response;
  }

  public Connection getConnection()
    throws GetConnectionException
  {
    // Each call asks the pool again and may return a different connection.
    return ConnectionPool.getInstance().getConnection();
  }

  public void freeConnection(Connection connection)
  {
    // This returns the connection to the pool instead of closing it.
    ConnectionPool.getInstance().releaseConnection(connection);
  }
}
