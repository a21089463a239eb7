package net.fenlenex.cms.base.update;

import java.sql.ResultSet;

/**
 * A method to handle the result of a <code>updateContext.queryRows()</code>.
 * 
 *
 */
public interface RowHandler {

	/**
	 * Declared to throw Exception, so any failure while handling a row reaches the queryRows
	 * implementation.
	 */
	public void handleRow(ResultSet resultSet, UpdateContext context) throws Exception;
}
