/*
 * Keeps the system settings as one row in the m1system table. createSystem clears the table and
 * inserts a row whose ID comes from GlobalIdGenerator on the same connection. saveSystem
 * overwrites that row, and getSystem and getMaxCache read it back. Each method borrows a
 * connection from the pool and returns it in finally. Statements are closed directly or through
 * closeQuietly, and failures surface as DatabaseException.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.fenlenex.cms.base.CmsSystemService;
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.logic.util.Log2;

/**
 * MySQL implementation of {@link CmsSystemService}.
 */
public class SystemDao implements CmsSystemService {
    /**
     * The pool singleton is fetched once per DAO. Each call borrows a connection from it and must
     * release it in finally, or the pool loses that connection.
     */
    private ConnectionPool dbManager;

    public SystemDao() {
        this.dbManager = ConnectionPool.getInstance();
    }

    /**
     * Replaces the whole m1system table with a single row built from system, and returns the same
     * object.
     */
    public CMSSystem createSystem(CMSSystem system) throws DatabaseException {
        Connection connection = null;
        Statement stmt = null;
        PreparedStatement ptstmt = null;
        try {
            connection = dbManager.getConnection();
            stmt = connection.createStatement();
            long id = 0;
            StringBuffer cmd = new StringBuffer();
            cmd.append("DELETE FROM m1system");
            try {
                // A failed clearing delete aborts the method before the insert. The delete
                // and the insert are separate, so a failed insert can leave the table empty.
                stmt.executeUpdate(cmd.toString());
            } catch (Exception e1) {
                // The exception is rethrown unchanged, so the outer catch logs it and wraps it in
                // DatabaseException just like any later failure.
                throw e1;
            }
            // The finally block closes stmt again through closeQuietly. Under JDBC a second close
            // on a closed Statement has no effect.
            stmt.close();

            // The ID is drawn after the delete on the same connection.
            id = GlobalIdGenerator.nextId(connection);

            cmd = new StringBuffer();
            // Only the generated ID is concatenated into the SQL. The nine settings are bound in
            // the order of the column list, so parameter 1 is syslang and parameter 9 is
            // backuplevel. Adding a column means keeping this list and the setters below in step.
            cmd.append("INSERT INTO m1system")
                    .append(" (ID, syslang, smtphost, smtpport, smtplogin, smtppass, maxcache, waitingtime, dbversion, backuplevel)")
                    .append(" VALUES(")
                    .append(id)
                    .append(", ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ptstmt = connection.prepareStatement(cmd.toString());
            ptstmt.setString(1, system.getLanguage());
            ptstmt.setString(2, system.getSmtpHost());
            ptstmt.setInt(3, system.getSmtpPort());
            ptstmt.setString(4, system.getSmtpLogin());
            ptstmt.setString(5, system.getSmtpPass());
            ptstmt.setInt(6, system.getMaxCache());
            ptstmt.setLong(7, system.getWaitingTime());
            ptstmt.setLong(8, system.getDbVersion());
            ptstmt.setByte(9, system.getBackuplevel());
            ptstmt.executeUpdate();
            ptstmt.close();

        } catch (Exception ex) {
            Log2.logError(this.getClass(), ex);
            throw new DatabaseException("An exception has been ocorred in createSystemMySQL(): " + ex, ex);
        } finally {
            // Either statement may still be null if getConnection or createStatement failed.
            // closeQuietly skips nulls and swallows close errors, so the connection is still
            // released.
            closeQuietly(stmt, null);
            closeQuietly(ptstmt, null);
            dbManager.releaseConnection(connection);
        }
        return system;
    }

    /**
     * Binds the same nine settings in the same order as createSystem but leaves the row's ID as it
     * was. The update count is not checked, and the caller's object is returned unchanged.
     */
    public CMSSystem saveSystem(CMSSystem system) throws DatabaseException {
        Connection connection = null;
        PreparedStatement ptstmt = null;
        String dbCommand = null;
        try {
            connection = dbManager.getConnection();
            // LIMIT 1 changes at most one row. On an empty table nothing is updated and no error
            // is raised.
            dbCommand = "UPDATE m1system SET syslang = ?, smtphost = ?, smtpport = ?, smtplogin=?, smtppass=?, maxcache = ?, waitingtime = ?, dbversion=?, backuplevel=? LIMIT 1";
            ptstmt = connection.prepareStatement(dbCommand);
            ptstmt.setString(1, system.getLanguage());
            ptstmt.setString(2, system.getSmtpHost());
            ptstmt.setInt(3, system.getSmtpPort());
            ptstmt.setString(4, system.getSmtpLogin());
            ptstmt.setString(5, system.getSmtpPass());
            ptstmt.setInt(6, system.getMaxCache());
            ptstmt.setLong(7, system.getWaitingTime());
            ptstmt.setLong(8, system.getDbVersion());
            ptstmt.setByte(9, system.getBackuplevel());
            ptstmt.executeUpdate();
            ptstmt.close();
        } catch (Exception ex) {
            Log2.logError(this.getClass(), ex);
            throw new DatabaseException("An exception has been occured in updateSystemMySQL(): " + ex, ex);
        } finally {
            closeQuietly(ptstmt, null);
            dbManager.releaseConnection(connection);
        }
        return system;
    }

    /**
     * Empties m1system and returns true only if at least one row was removed. Unlike the other
     * methods it does not log before rethrowing.
     */
    public boolean deleteSystem() throws DatabaseException {
        Connection c = null;
        try {
            c = dbManager.getConnection();
            Statement stmt = c.createStatement();
            // i is the number of rows the delete removed. On an already empty table it is 0, so
            // the method returns false.
            int i = stmt.executeUpdate("DELETE FROM m1system");
            stmt.close();
            if (i <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            throw new DatabaseException("Exception occured in deleteSystemMySQL(): " + e.toString(), e);
        } finally {
            dbManager.releaseConnection(c);
        }
    }

    /**
     * Reads only the maxcache column rather than the whole row that getSystem loads.
     */
    public long getMaxCache() throws DatabaseException {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = dbManager.getConnection();
            stmt = connection.createStatement();
            // Returns the maxcache column of the first row, widened from int, or 0 when the table
            // is empty. LIMIT 1 without ORDER BY relies on createSystem keeping a single row.
            rs = stmt.executeQuery("SELECT maxcache FROM m1system LIMIT 1");
            if (rs.next()) {
                // The int column is widened to the long return type. A NULL maxcache reads as 0,
                // the same as an empty table.
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            Log2.logError(this.getClass(), ex);
            throw new DatabaseException("Exception occured in findMaxCacheValueMySQL(): " + ex, ex);
        } finally {
            closeQuietly(stmt, rs);
            dbManager.releaseConnection(connection);
        }
    }

    /**
     * Always returns a new CMSSystem. With no row its fields stay as constructed.
     */
    public CMSSystem getSystem() throws DatabaseException {
        // The object is built before the query so an empty table still yields a non-null result.
        // Its fields keep whatever CMSSystem's constructor sets.
        CMSSystem system = new CMSSystem();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = dbManager.getConnection();
            stmt = connection.createStatement();
            String cmd = "SELECT * FROM m1system LIMIT 1";
            rs = stmt.executeQuery(cmd);
            if (rs.next()) {
                // Columns are read by name, so the order of these setters does not need to match
                // the insert order in createSystem.
                system.setLanguage(rs.getString("syslang"));
                system.setSmtpHost(rs.getString("smtphost"));
                system.setSmtpPort(rs.getInt("smtpport"));
                system.setSmtpLogin(rs.getString("smtplogin"));
                system.setSmtpPass(rs.getString("smtppass"));
                system.setMaxCacheElm(rs.getInt("maxcache"));
                system.setWaitingTime(rs.getLong("waitingTime"));
                system.setBackuplevel(rs.getByte("backuplevel"));
                system.setDbVersion(rs.getLong("dbversion"));
            }
            // These closes cover the normal path. If an exception is thrown before them,
            // closeQuietly in finally closes rs and stmt instead.
            rs.close();
            stmt.close();
        } catch (Exception e) {
            // The exception is wrapped without being logged first, so the caller has to report it.
            throw new DatabaseException("An exception has been occured in findSystemMySQL(): " + e.toString(), e);
        } finally {
            closeQuietly(stmt, rs);
            dbManager.releaseConnection(connection);
        }
        return system;
    }

    /**
     * rs is closed before stmt, and each close has its own try, so a failure closing the result
     * set still lets the statement be closed. Errors are swallowed, which lets finally blocks call
     * this after an earlier close or with null arguments.
     */
    private static void closeQuietly(Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
        }
    }
}
