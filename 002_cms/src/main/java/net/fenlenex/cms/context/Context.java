/*
 * Per-request access to the servlet request and response and to a database connection, which the
 * caller should return through freeConnection.
 */
package net.fenlenex.cms.context;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.GetConnectionException;

public abstract interface Context {
	public abstract HttpServletRequest getRequest();

	public abstract HttpServletResponse getResponse();

	public abstract Connection getConnection() throws GetConnectionException;

	public abstract void freeConnection(Connection connection);
}
