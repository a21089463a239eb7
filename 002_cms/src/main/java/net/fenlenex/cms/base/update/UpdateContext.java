package net.fenlenex.cms.base.update;

import java.sql.Connection;

import net.fenlenex.cms.base.exception.GetConnectionException;

/**
 * Gives updates access to the database.
 */
public interface UpdateContext {

	/**
	 * @return a database connection
	 * @throws GetConnectionException if retrieving the connection fails
	 */
	public Connection getConnection() throws GetConnectionException;
	
	/**
	 * @param connection the connection to use
	 */
	public void setConnection(Connection connection);
	
	/**
	 * UpdateStatements passes its site-table statements here and its other statements to
	 * executeStatements.
	 */
	public boolean executeSqls(String[] sqls);
	
	public boolean executeStatements(String[] sqls);
	
	/**
	 * 
	 * @param sql
	 * @param handler
	 */
	public boolean queryRows(String sql, RowHandler handler);

}
