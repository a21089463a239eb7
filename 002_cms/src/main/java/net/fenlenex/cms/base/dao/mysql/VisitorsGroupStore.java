/*
 * Stores the visitor groups of each site in per-site tables whose names are built from a "_" +
 * siteId + "_" suffix. These are a group table (id, name, notes), a membership table of groupId
 * and visitorId pairs, and an access table of siteAreaId and visitorGroupId pairs. Reads rebuild
 * each group with its visitor and site area ids through readGroup. Every public method borrows its
 * own pooled connection and releases it in finally, and the private helpers borrow one more, so a
 * single call can hold two connections at once. Failures become DatabaseException, except the
 * GenericException raised for a name already taken.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.VisitorAccessService.VisitorGroupAccessTable;
import net.fenlenex.cms.base.VisitorsGroupService;
import net.fenlenex.cms.base.VisitorsGroupService.VisitorsGroupTable;
import net.fenlenex.cms.base.VisitorsGroupService.VisitorsOfGroupTable;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.kernel.VisitorsGroup;

public class VisitorsGroupStore implements VisitorsGroupService {

    /**
     * Shared pool singleton; connections are borrowed per call and none is kept in the store.
     */
    private ConnectionPool pool = ConnectionPool.getInstance();  
    
    /** Creates the group and membership tables of the given site if they do not exist yet. */
    public void createGroupTables(final long siteId) throws DatabaseException {
    	Connection connection = null;
    	// For siteId 7 the suffix is "_7_"; both table classes are built from it to get their
    	// table names.
    	String tableSuffix = new StringBuffer().append("_").append(siteId).append("_").toString();
        try {
        	connection = pool.getConnection();
            Statement statement = connection.createStatement();
            // Group ids are auto-increment, which is why addVisitorsGroup leaves id out of its
            // insert and reads the generated key back.
            statement.execute(
                new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS `")
                .append(new VisitorsGroupTable(tableSuffix).getTableName())
                .append("` (`")
                .append("id")
                .append("` bigint(20) unsigned NOT NULL auto_increment,")
                .append("`")
                .append("name")
                .append("` varchar(100) NOT NULL default '',")
                .append("`")
                .append("notes")
                .append("` text NOT NULL, ")
                .append("PRIMARY KEY(`").append("id")
                .append("`))")
                .toString()
            );
            // The primary key on (groupId, visitorId) allows each visitor only once per group,
            // which lets the REPLACE statements in updateVisitorsGroup fold repeated visitor ids
            // into one row. Only these two tables are created here; the access table used by other
            // methods is not.
            statement.execute(
                new StringBuffer()
                .append("CREATE TABLE IF NOT EXISTS `")
                .append(new VisitorsOfGroupTable(tableSuffix).getTableName())
                .append("` (`")
                .append("groupId")
                .append("` bigint(20) NOT NULL default 0,")
                .append("`")
                .append("visitorId")
                .append("` bigint(20) NOT NULL default 0,")
                .append("PRIMARY KEY(`").append("groupId")
                .append("`, `").append("visitorId").append("`),")
                .append("UNIQUE KEY `index`(`").append("groupId")
                .append("`, `").append("visitorId").append("`))")
                .toString()
            );
            statement.close();
        } catch (final Exception e) {
            // Nothing is logged here; the cause travels inside the DatabaseException.
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(connection);
        }
    }
    
    /**
     * Inserts a group with only its name and notes, after checking that no group of the same site
     * has that name. Visitor and site area ids are written only by updateVisitorsGroup. Returns
     * the same object, with its id set from the generated key.
     */
    public VisitorsGroup addVisitorsGroup(final VisitorsGroup group) throws DatabaseException, GenericException {
        Connection connection = null;
        try {
        	// The name check runs on its own connection before the insert's connection is
        	// borrowed; a clash throws GenericException and nothing is inserted.
        	checkNameUnique(group, false);
            connection = pool.getConnection();
            PreparedStatement statement = connection.prepareStatement(
                new StringBuffer()
                .append("INSERT INTO `")
                .append(new VisitorsGroupTable("_" + group.getSiteId() + "_").getTableName())
                .append("` (")
                .append("name")
                .append(",")
                .append("notes")
                .append(") VALUES (?,?)")
                .toString(), Statement.RETURN_GENERATED_KEYS
            );
            statement.setString(1, String.valueOf(group.getName()));
            statement.setString(2, String.valueOf(group.getNotes()));
            statement.execute();
            ResultSet result = statement.getGeneratedKeys();
            // If the driver returns no key, the group's id keeps whatever value it had before.
            if (result.next()) {
            	group.setId(result.getLong(1));
            }
            result.close();
            statement.close();
        } catch (final GenericException ge) {
        	throw ge;
        } catch (final Exception e) {
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(connection);
        }
        return group;
    }
    
    /**
     * Rewrites the name and notes of the row with group.getId(), then replaces its whole visitor
     * and site area sets with those held in the object. Example: group 5 with visitors {8, 9} and
     * areas {2} ends with membership rows (5, 8) and (5, 9) and access row (2, 5). Empty arrays
     * leave the group with none.
     */
    public VisitorsGroup updateVisitorsGroup(final VisitorsGroup group) throws DatabaseException, GenericException {
        Connection connection = null;
        String tableSuffix = new StringBuffer().append("_").append(group.getSiteId()).append("_").toString();
        try {
        	// With update true the check skips the group's own row, so saving a group under its
        	// current name passes.
        	checkNameUnique(group, true);
            connection = pool.getConnection();
            PreparedStatement update = connection.prepareStatement(
                new StringBuffer()
                .append("UPDATE `")
                .append(new VisitorsGroupTable("_" + group.getSiteId() + "_").getTableName())
                .append("`")
                .append(" SET ")
                .append("name").append("=?")
                .append(",")
                .append("notes").append("=?")
                .append(" WHERE ")
                .append("id").append("=").append(group.getId())
                .toString()
            );
            update.setString(1, String.valueOf(group.getName()));
            update.setString(2, String.valueOf(group.getNotes()));
            update.execute();
            update.close();
            Statement statement = connection.createStatement();
            // Old memberships and area links are removed first, on a separate connection, so the
            // REPLACE loops below rebuild both sets from scratch instead of adding to them.
            deleteGroupAssignments(group.getId(), group.getSiteId());
            long[] ids = group.getVisitorsIds();
            for (int i = 0; i < ids.length; i++) {
                // REPLACE writes the pair or overwrites an equal one, so a visitor id listed twice
                // yields a single row.
                statement.execute(
                    new StringBuffer()
                    .append("REPLACE `")
                    .append(new VisitorsOfGroupTable(tableSuffix).getTableName())
                    .append("`")
                    .append(" SET ")
                    .append("groupId").append("=").append(group.getId())
                    .append(",")
                    .append("visitorId").append("=").append(ids[i])
                    .toString()
                );
            }
            ids = group.getSiteAreasIds();
            // The same suffix names the access table, where the area id is the first column set
            // and the group id the second.
            for (int i = 0; i < ids.length; i++) {
                statement.execute(
                    new StringBuffer()
                    .append("REPLACE `")
                    .append(new VisitorGroupAccessTable(tableSuffix).getTableName())
                    .append("`")
                    .append(" SET ")
                    .append("siteAreaId").append("=").append(ids[i])
                    .append(",")
                    .append("visitorGroupId").append("=").append(group.getId())
                    .toString()
                );
            }
            statement.close();
        } catch (final GenericException e) {
        	throw e;
        } catch (Exception e) {
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(connection);
        }
        return group;
    }
    
    /**
     * Returns the group with this id, filled with its visitor and site area ids, or null when no
     * row has that id.
     */
    public VisitorsGroup getVisitorsGroup(final long id, final long siteId) throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(
                new StringBuffer()
                .append("SELECT * FROM `")
                .append(new VisitorsGroupTable("_" + siteId + "_").getTableName())
                .append("`")
                .append(" WHERE ")
                .append("id").append("=").append(id)
                .toString()
            );
            VisitorsGroup group = null;
            if (result.next()) {
                group = readGroup(result, siteId);
            }
            result.close();
            statement.close();
            return group;
        } catch (final Exception e) {
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(connection);
        }
    }
    
    /**
     * Returns all groups of the site, each filled by readGroup; an empty table gives an empty
     * array. Every row costs a further connection and two queries, so n groups mean 1 + 2n
     * queries.
     */
    public VisitorsGroup[] listVisitorsGroups(final long siteId) throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(
                new StringBuffer()
                .append("SELECT * FROM `")
                .append(new VisitorsGroupTable("_" + siteId + "_").getTableName())
                .append("`")
                .toString()
            );
            ArrayList groups = new ArrayList();
            while (result.next()) {
                groups.add(readGroup(result, siteId));
            }
            result.close();
            statement.close();
            return (VisitorsGroup[])groups.toArray(new VisitorsGroup[0]);
        } catch (final Exception e) {
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(connection);
        }
    }
    
    /**
     * Deletes the group row, its site area links and, through deleteGroupAssignments, its visitor
     * memberships. A missing id is not an error; the deletes simply match no rows.
     */
    public void deleteLinks(final long id, final long siteId) throws DatabaseException {
        Connection connection = null;
        String tableSuffix = new StringBuffer().append("_").append(siteId).append("_").toString();
        try {
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            statement.execute(
            	new StringBuffer()
            	.append("DELETE FROM ")
            	.append(new VisitorsGroupTable(tableSuffix).getTableName())
            	.append(" WHERE ")
            	.append("id")
            	.append("=")
            	.append(id)
            	.toString()
            );
            statement.execute(
                new StringBuffer()
                .append("DELETE FROM `")
                .append(new VisitorGroupAccessTable(tableSuffix).getTableName())
                .append("`")
                .append(" WHERE ")
                .append("visitorGroupId").append("=").append(id)
                .toString()
            );
            statement.close();
            // Called after this statement is closed; it borrows a second connection while this one
            // stays held until finally.
            deleteGroupAssignments(id, siteId);
        } catch (final Exception e) {
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /** The service's name for deleteLinks: removes the group of the given site with its links. */
    public void deleteVisitorsGroup(final long id, final long siteId) throws DatabaseException {
        deleteLinks(id, siteId);
    }

    /** Copies all groups and memberships from the tables of the first site into those of the second. */
    public void copyGroups(final long sourceSiteId, final long targetSiteId) throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            // INSERT ... SELECT * copies rows column by column with ids unchanged. The target
            // table therefore needs the same column layout and must not already hold those group
            // ids, or the primary key rejects the statement and a DatabaseException follows.
            statement.execute(
            		new StringBuffer()
            		.append("INSERT INTO `")
            		.append(new VisitorsGroupTable("_" + targetSiteId + "_").getTableName())
            		.append("` ")
            		.append("SELECT * FROM `")
            		.append(new VisitorsGroupTable("_" + sourceSiteId + "_").getTableName())
            		.append("`")
            		.toString()
            );
            // Because group ids are kept, the copied memberships still point to the copied groups.
            // Site area links in the access table are not copied.
            statement.execute(
            		new StringBuffer()
            		.append("INSERT INTO `")
            		.append(new VisitorsOfGroupTable("_" + targetSiteId + "_").getTableName())
            		.append("` ")
            		.append("SELECT * FROM `")
            		.append(new VisitorsOfGroupTable("_" + sourceSiteId + "_").getTableName())
            		.append("`")
            		.toString()
            );
            statement.close();
        } catch (Exception e) {
        	throw new DatabaseException(e.getLocalizedMessage(), e);
        } finally {
        	pool.releaseConnection(connection);
        }
    }
    
    /**
     * Builds a group from the current row and loads its visitor ids and site area ids on a
     * separate pooled connection; siteId picks the site tables.
     */
    private VisitorsGroup readGroup(final ResultSet result, final long siteId) throws SQLException, GetConnectionException {
        Connection connection = null;
        String tableSuffix = new StringBuffer().append("_").append(siteId).append("_").toString();
        try {
            // Columns are read by name from the caller's current row; the caller moves the cursor
            // and closes that result set.
            VisitorsGroup group = new VisitorsGroup(result.getString("name"));
            group.setId(result.getLong("id"));
            group.setNotes(result.getString("notes"));
            group.setSiteId(siteId);
            // The id lists are read over a second connection borrowed here, while the caller's
            // result set stays open on its own.
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            ResultSet ids = statement.executeQuery(
                new StringBuffer()
                .append("SELECT visitorId FROM `")
                .append(new VisitorsOfGroupTable(tableSuffix).getTableName())
                .append("`")
                .append(" WHERE ")
                .append("groupId").append("=").append(group.getId())
                .toString()
            );
            while (ids.next()) {
                group.addVisitorId(ids.getLong("visitorId"));
            }
            ids.close();
            // The statement is reused; ids has already been fully read and closed before this
            // second query replaces it.
            ResultSet areas = statement.executeQuery(
                new StringBuffer()
                .append("SELECT siteAreaId FROM `")
                .append(new VisitorGroupAccessTable(tableSuffix).getTableName())
                .append("`")
                .append(" WHERE ")
                .append("visitorGroupId").append("=").append(group.getId())
                .toString()
            );
            while (areas.next()) {
                group.addSiteAreaId(areas.getLong("siteAreaId"));
            }
            areas.close();
            statement.close();
            return group;
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /** Removes the visitor memberships and site area assignments of a group. */
    private void deleteGroupAssignments(final long id, final long siteId) throws GetConnectionException, SQLException {
        Connection connection = null;
        String tableSuffix = new StringBuffer().append("_").append(siteId).append("_").toString();
        try {
            connection = pool.getConnection();
            Statement statement = connection.createStatement();
            // Memberships are matched by groupId and area links by visitorGroupId. With no
            // matching rows, both deletes succeed and change nothing.
            statement.execute(
                new StringBuffer()
                .append("DELETE FROM `")
                .append(new VisitorsOfGroupTable(tableSuffix).getTableName())
                .append("`")
                .append(" WHERE ")
                .append("groupId").append("=").append(id)
                .toString()
            );
            statement.execute(
                new StringBuffer()
                .append("DELETE FROM `")
                .append(new VisitorGroupAccessTable(tableSuffix).getTableName())
                .append("`")
                .append(" WHERE ")
                .append("visitorGroupId").append("=").append(id)
                .toString()
            );
            statement.close();
        } finally {
            pool.releaseConnection(connection);
        }
    }

	/**
	 * Throws GenericException when a group of the same site already has this name. With update
	 * false any row with that name counts; with update true the group's own id is skipped.
	 * Example: updating group 4 named News queries name = News AND id != 4, so only other groups
	 * can clash.
	 */
	private void checkNameUnique(final VisitorsGroup group, final boolean update) throws GenericException, SQLException, GetConnectionException {
		Connection connection = null;
        try {
        	connection = pool.getConnection();
        	// The name is bound as a parameter, while the id filter is appended as text to the
        	// same query.
        	StringBuffer from = new StringBuffer(
	    		new StringBuffer()
	    		.append("SELECT * FROM `")
	    		.append(new VisitorsGroupTable("_" + group.getSiteId() + "_").getTableName())
	    		.append("`")
	    		.append(" WHERE ")
	    		.append("name").append("=?")
	    		.toString()
	    	);
        	if (update) {
	        	from.append(
	        		new StringBuffer()
		        	.append(" AND ")
		        	.append("id").append("!=").append(group.getId())
		        	.toString()
		        );
        	}
        	PreparedStatement statement = connection.prepareStatement(from.toString());
        	statement.setString(1, String.valueOf(group.getName()));
        	ResultSet result = statement.executeQuery();
        	// The statement and result set are closed before throwing; the connection is released
        	// by finally.
        	if (result.next()) {
        		result.close();
        		statement.close();
        		throw new GenericException();
        	}
        	result.close();
        	statement.close();
        } finally {
        	pool.releaseConnection(connection);
        }
	}

}
