/*
 * Brings the MySQL schema up to a requested build by running the Updater steps that UpdateLoader
 * supplies, and records progress in the dbversion column of m1system. The same object is passed to
 * each Updater as its UpdateContext. Through it an update can borrow and return pooled
 * connections, run SQL once or once per site, and stream query rows to a RowHandler. executeUpdate
 * is synchronized, so on one instance only one upgrade runs at a time.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.UpdateBase;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.update.RowHandler;
import net.fenlenex.cms.base.update.UpdateContext;
import net.fenlenex.cms.base.update.UpdateLoader;
import net.fenlenex.cms.base.update.Updater;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Provide access to MySQL database. 
 */
public class MysqlDatabase implements UpdateBase, UpdateContext {
	/** Database id. */
	private final static String databaseType = "mySQL";
	/** ConnectionManager to use. */ 
	private ConnectionPool connectionManager;
	
	/**
	 * Create object instance. 
	 */
	public MysqlDatabase() {
		connectionManager = ConnectionPool.getInstance();		
	}
	
	/**
	 * Reads dbversion from the first row of m1system and returns -1 when the table has no rows. A
	 * pool failure is logged and rethrown as SQLException, and errors from closing the result set
	 * or statement are ignored.
	 */
	private long getDbVersion() throws SQLException {
		long result = -1;
		Connection cn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			cn = connectionManager.getConnection();
			st = cn.createStatement();
			rs = st.executeQuery("" +
				"SELECT dbversion FROM m1system");
			if (rs.next())
				result = rs.getLong(1);
			st.close(); rs.close();
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
			throw new SQLException(e.getMessage());
		} finally {
			if (rs != null) try { rs.close(); } catch (SQLException e) {}
			if (st != null) try { st.close(); } catch (SQLException e) {}
			connectionManager.releaseConnection(cn);
		}
		return result;
	}
	
	/**
	 * The UPDATE has no WHERE clause, so every row of m1system gets this version.
	 */
	private void setDbVersion(long version) throws SQLException {
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			st.executeUpdate("" +
				"UPDATE m1system SET dbversion = " + version);
			st.close();
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
			throw new SQLException(e.getMessage());
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}	
	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.UpdateBase#executeUpdate(long)
	 */
	public synchronized void executeUpdate(long version) 
		throws DatabaseException {
		try {
			// read current db version
			long dbVersion = getDbVersion();
			// Nothing happens when the stored version already equals or exceeds the requested one.
			if (dbVersion < version) {
				// load updates
				Map build2updates = UpdateLoader.
					loadUpdates(dbVersion, databaseType);
				// execute updates
				for (Iterator itr=build2updates.entrySet().iterator();itr.hasNext();) {
					// Each entry maps a build number (a Long) to the list of Updaters for that
					// build, and builds run in the iteration order of the map that loadUpdates
					// returned.
					Map.Entry entry = (Map.Entry) itr.next();
					long build = ((Long) entry.getKey()).longValue();
					ArrayList al = (ArrayList) entry.getValue();
					for (Iterator itr1=al.iterator();itr1.hasNext();) {
						Updater up = (Updater) itr1.next();
						up.update(this);
					}
					// A build's files are deleted and its number recorded only after all of its
					// Updaters finish. For example, starting from version 5 with builds 6 and 7, a
					// failure inside 7 leaves dbversion at 6.
					UpdateLoader.deleteUpdate(build, databaseType);
					setDbVersion(build);
				}
				// clean and set db version
				UpdateLoader.deleteUpdateDirectory();
				Log2.log(Log2.INFO_LEVEL, getClass(), 
					"Database has been successfully updated to build (" 
						+ version + ")");
				// The requested version is stored last, even when the highest loaded build is
				// lower than it.
				setDbVersion(version);	
			}
		} catch (Exception e) {
			// Any failure, including one thrown by an Updater, becomes a DatabaseException. Builds
			// recorded before the failure stay recorded.
			throw new DatabaseException(e.getMessage(), e);
		}
	}
	
	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.update.UpdateContext#getConnection()
	 */
	public Connection getConnection() throws GetConnectionException {
		// The caller owns the returned connection and must hand it back through setConnection.
		return connectionManager.getConnection();
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.update.UpdateContext#setConnection(java.sql.Connection)
	 */
	public void setConnection(Connection connection) {
		// Returns the connection to the pool; despite the name it sets nothing.
		connectionManager.releaseConnection(connection);
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.update.UpdateContext#executeSqls(java.lang.String[])
	 */
	public boolean executeSqls(String[] sqls) {
		// Runs every script once per site and reports any exception as false without logging it.
		// Scripts that ran before the failure are not undone here.
		Connection cn = null;
		try {
			cn = getConnection();
			runSiteScripts(cn, sqls);
		} catch (Exception e) {
			return false;
		} finally {
			connectionManager.releaseConnection(cn);
		}
		return true;
	}
	
	/**
	 * Runs each script exactly once, in array order, on a single statement. Any exception is
	 * reported as false.
	 */
	public boolean executeStatements(String[] sqls) {
		Connection cn = null;
		try {
			cn = getConnection();
			runScripts(cn, sqls);
		} catch (Exception e) {
			return false;
		} finally {
			connectionManager.releaseConnection(cn);
		}
		return true;
	}

	private void runScripts(Connection cn, String[] sqls) throws SQLException{
		Statement stmt = cn.createStatement();
		try {
			// The first failing script stops the loop, so the later scripts are not run.
			for(int i=0; i<sqls.length; i++)
				stmt.execute(sqls[i]);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Run every script once per site, replacing [siteId] with the site id.
	 */
	private void runSiteScripts(Connection cn, String[] sqls)
		throws SQLException {
		Statement stmt = cn.createStatement();
		Statement stmt1 = null;
		try {
			// Scripts run site by site, all of them in order for each site. With sites 3 and 8,
			// "DELETE FROM t_[siteId]" runs as "DELETE FROM t_3" and then as "DELETE FROM t_8".
			// The pattern matches any case of the s, i and d letters, such as [SiteID].
			ResultSet r = stmt.executeQuery("SELECT id FROM site");
			stmt1 = cn.createStatement();
			while (r.next()) {
				for (int i = 0; i < sqls.length; i++) {
					Object replaceTo = null;
					stmt1.execute(sqls[i].replaceAll("\\[[sS]ite[iI][dD]\\]", r.getString(1)));
				}
			}
			stmt1.close();
			r.close();
		} finally {
			try {
				// The nested finally closes stmt even if closing stmt1 throws.
				if (stmt1 != null) stmt1.close();
			} finally {
				stmt.close();
			}
		}
	}
	
	/**
	 * The conditions argument is executed as a complete SQL query. Each row goes to the handler
	 * together with this context, so the handler can run further SQL. Any exception, including one
	 * from the handler, yields false.
	 */
	public boolean queryRows(String conditions, RowHandler handler) {
		Connection cn = null;
		Statement stmt = null;
		try {
			cn = getConnection();
			stmt = cn.createStatement();
			ResultSet r = stmt.executeQuery(conditions);
			while (r.next())
				handler.handleRow(r, this);
			r.close();
		} catch (Exception e) {
			return false;
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
			connectionManager.releaseConnection(cn);
		}
		return true;
	}
}
