/*
 * Copies a table into a target prefix from the table with the same suffix under a source prefix.
 * It uses one pooled connection per call, and both table names come from a LanguageTable built for
 * the target prefix. Errors are logged rather than thrown, and the method returns 0 whether or not
 * the copy ran.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.Statement;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.LanguageService;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Mysql LanguageService implementation.
 */
public class LanguageDao implements LanguageService {
	/** ConnectionManager to use. */ 
	private ConnectionPool connectionManager;
	
	/**
	 * Create object instance. 
	 */
	public LanguageDao() {
		connectionManager = ConnectionPool.getInstance();		
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.LanguageService#createLanguageTable(java.lang.String, java.lang.String, long)
	 */
	public long createLanguageTable(String sourcePrefix, String targetPrefix, long offset) {
		Connection cn = null;
		Statement st = null;
		try {
			cn = connectionManager.getConnection();
			st = cn.createStatement();
			LanguageTable langTable = new LanguageTable(targetPrefix);
			// The target name is the LanguageTable's table name, and the source name joins
			// sourcePrefix to that table's suffix. CREATE ... SELECT takes its columns and rows
			// from the source query.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS "
				+ quoteIdentifier(langTable.getTableName()) + " SELECT * FROM "
				+ quoteIdentifier(sourcePrefix + langTable.suffix()));
			st.close();
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			return 0L;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					Log2.logError(getClass(), e);
				}
			}
			// Runs on every path, including after a failed getConnection, so the pooled connection
			// is handed back even when the statement failed.
			connectionManager.releaseConnection(cn);
		}
		return 0L;
	}

	/**
	 * Quote a table name as a MySQL identifier.
	 * @param name Table name.
	 * @return Quoted identifier.
	 */
	private static String quoteIdentifier(String name) {
		// Doubles any backtick inside the name and then wraps it in backticks, so a`b becomes
		// `a``b` and cannot end the identifier early.
		return "`" + name.replace("`", "``") + "`";
	}
}
