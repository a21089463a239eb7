/*
 * Keeps, per site, the links between an assignable id and the useable ids it may use, in a table
 * named "_" + siteId + "_useable" with columns assignableID and useableID. saveDependencies
 * replaces the whole link set of one assignable id, and deleteDependencies clears it.
 * listAssignable reads the links in reverse, from a useable id back to its assignable ids. Each
 * method borrows a connection from the shared pool and returns it in its finally block; the three
 * link methods log failures and rethrow them as DatabaseException.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.IdAssignment;
import net.fenlenex.cms.base.IdAssignment.IdAssignmentTable;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;

public class UsabilityStore implements IdAssignment {
    
    /**
     * Taken once per store from the ConnectionPool singleton; no connection is kept between calls.
     */
    private ConnectionPool pool = ConnectionPool.getInstance();
    
    /**
     * Replaces every link of assignable id with usabilityIDs and returns true once the batch
     * commits; failures throw instead. Example: id 12, usabilityIDs {3, 4}, siteId 7 deletes from
     * _7_useable where assignableID = 12, then inserts (12, 3) and (12, 4). An empty array only
     * deletes, leaving the id with no links, and a repeated entry is sent as a separate insert.
     */
    public boolean saveDependencies(final long id, final long[] usabilityIDs, final long siteId) throws DatabaseException {
        Connection connection = null;
        Statement statement = null;
        boolean oldAutocommit = true;
        boolean inTransaction = false;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            // The caller's auto-commit mode is saved so it can be restored after commit or
            // rollback, since the connection goes back to the shared pool.
            oldAutocommit = connection.getAutoCommit();
            // Set before auto-commit is switched off, so the catch block attempts a rollback for
            // any failure from here on.
            inTransaction = true;
            connection.setAutoCommit(false);
            String sql = new StringBuffer()
                .append("DELETE FROM _")
                .append(siteId)
                .append("_useable WHERE assignableID = ")
                .append(id)
                .toString();
            // The delete and the inserts share one batch and one transaction: either the new set
            // replaces the old one, or the rollback keeps the old rows.
            statement.addBatch(sql);
            int count = usabilityIDs.length;
            for (int i = 0; i < count; i++) {
                sql = new StringBuffer()
                    .append("INSERT INTO _")
                    .append(siteId)
                    .append("_useable (assignableID, useableID) ")
                    .append("VALUES (").append(id).append(", ").append(usabilityIDs[i]).append(")").toString();
                statement.addBatch(sql);
            }
            statement.executeBatch();
            connection.commit();
            connection.setAutoCommit(oldAutocommit);
            inTransaction = false;
            statement.close();
            return true;
        } catch (final Exception e) {
            // Rollback errors are only logged, so the exception rethrown is the original one.
            if (inTransaction) {
                try {
                    connection.rollback();
                    connection.setAutoCommit(oldAutocommit);
                } catch (final Exception ex) {
                    Log2.logError(getClass(), ex);
                }
            }
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing updateTableMySQL(): ")
                .append(e.toString())
                .toString(),
                e
            );
        } finally {
            // Runs on success and failure alike, so the statement and connection are handed back
            // even after the rethrow.
            ConnectionPool.closeStatement(statement);
            pool.releaseConnection(connection);
        }
    }
    
    /**
     * Returns every assignable id linked to usabilityId in the site table, in the order the
     * database yields the rows; no match gives an empty array, never null.
     */
    public long[] listAssignable(final long usabilityId, final long siteId) throws DatabaseException {
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            rs = statement.executeQuery(
                new StringBuffer()
                .append("SELECT assignableID FROM _")
                .append(siteId)
                .append("_useable WHERE useableID = ")
                .append(usabilityId)
                .toString()
            );
            while (rs.next()) {
                list.add(new Long(rs.getLong(1)));
            }
            // The raw list holds boxed Long values; they are unboxed into a primitive array sized
            // to the row count.
            long[] ret = new long[list.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = ((Long)list.get(i)).longValue();
            }
            rs.close();
            statement.close();
            return ret;
        } catch (final Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing getUsabilityArrayMySQL(): ")
                .append(e.toString())
                .toString(),
                e
            );
        } finally {
            ConnectionPool.closeStatement(statement);
            pool.releaseConnection(connection);
        }
    }
    
    /**
     * Runs the same delete that saveDependencies starts with, but as a single statement with no
     * transaction of its own.
     */
    public void deleteDependencies(final long id, final long siteId) throws DatabaseException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            String sql = new StringBuffer()
                .append("DELETE FROM _")
                .append(siteId)
                .append("_useable WHERE assignableID = ")
                .append(id)
                .toString();
            statement.execute(sql);
            statement.close();
        } catch (final Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing updateTableMySQL(): ")
                .append(e.toString())
                .toString(),
                e
            );
        } finally {
            ConnectionPool.closeStatement(statement);
            pool.releaseConnection(connection);
        }
    }
    
    /** Copies the usability table of one site into a new table with all ids shifted by the given offset. */
	public long createIdTable(final String site, final String target, final long add) {
        // The copy is one CREATE TABLE ... SELECT from site plus the assignment suffix. IF keeps a
        // zero or NULL id as 0 and shifts any other id, so with add 1000 the row (5, 0) becomes
        // (1005, 0).
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            IdAssignmentTable assignment = new IdAssignmentTable(target);
            statement.executeUpdate(
                new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append(assignment.getTableName())
                .append(" SELECT ")
                .append("IF (")
                .append("assignableID")
                .append(", ")
                .append("assignableID")
                .append(" + ")
                .append(add)
                .append(", 0) AS assignableID, ")
                .append("IF (")
                .append("useableID")
                .append(", ")
                .append("useableID")
                .append(" + ")
                .append(add)
                .append(", 0) AS useableID ")
                .append(" FROM ")
                .append(site)
                .append(assignment.suffix())
                .toString()
            );
            statement.close();
        } catch (Exception e) {
            // Errors are logged, not thrown, and the method returns 0 whether or not the table was
            // made.
            Log2.logError(getClass(), e);
        } finally {
            pool.releaseConnection(connection);
        }
		return 0;
	}

}
