/*
 * Stores the Link records of a site in the table _<siteId>_references. saveReference inserts one
 * row and writes the generated key back into the Link, while listReferences and getLinks turn rows
 * back into Links through readReference, which reverses the column mapping of the insert.
 * deleteReferences and deleteReferencesToPage remove rows by contentId or pageId, getLinkOwners
 * lists the distinct contents that point at a page, and createReferenceTables copies a site's
 * reference and date tables into new ones with shifted ids. Each public method takes a connection
 * from the shared pool and, in finally, closes its statement and hands the connection back. Every
 * method except createReferenceTables logs a failure and rethrows it as a DatabaseException;
 * createReferenceTables only logs it.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.ReferenceService;
import net.fenlenex.cms.base.ReferenceService.ReferencesDateTable;
import net.fenlenex.cms.base.ReferenceService.ReferencesTable;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Reads and writes the per-site table "_<siteId>_references", e.g. "_4_references" for
 * site id 4.
 */
public class ContentReferenceStore implements ReferenceService {

    /**
     * The single pool instance supplies every connection, and each method returns its connection
     * in its own finally, so no connection is held between calls.
     */
    private ConnectionPool pool = ConnectionPool.getInstance();
    
    /**
     * Link fields are stored under different column names: order in start, level in end, count in
     * start2, size in end2, priority in urlstart, timestamp in urlend. readReference must reverse
     * exactly this mapping.
     */
    public void saveReference(
    	long siteId, 
    	long contentId,
    	long pageId,
    	Link reference
    ) throws DatabaseException {
        // Connection and statement are declared outside try so that finally can reach them; they
        // are still null if getConnection throws.
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = pool.getConnection();
            // The site id is concatenated into the table name because JDBC cannot bind identifiers
            // as parameters, while all ten values are bound; the order of the column list fixes
            // which parameter index feeds which column.
            statement = connection.prepareStatement(
            	new StringBuffer()
            	.append("INSERT INTO _")
            	.append(siteId)
            	.append("_references (")
            	.append("ID")
            	.append(" , ")
            	.append("contentId")
            	.append(", ")
            	.append("pageId")
            	.append(", ")
            	.append("start")
            	.append(", ")
            	.append("end")
            	.append(", ")
            	.append("start2")
            	.append(", ")
            	.append("end2")
            	.append(", ")
            	.append("urlstart")
            	.append(", ")
            	.append("urlend")
            	.append(", ")
            	.append("url")
            	.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
            	.toString(), Statement.RETURN_GENERATED_KEYS
            );
            // ID is always sent as 0; the stored value is read back from the generated keys.
            statement.setLong(1, 0);
            statement.setLong(2, contentId);
            statement.setLong(3, pageId);
            // Indexes 4 to 9 follow the column list, so order goes to start and timestamp to
            // urlend; swapping two setters here stores values under the wrong columns, and
            // readReference then returns them in the wrong fields.
            statement.setLong(4, reference.getOrder());
            statement.setLong(5, reference.getLevel());
            statement.setLong(6, reference.getCount());
            statement.setLong(7, reference.getSize());
            statement.setLong(8, reference.getPriority());
            statement.setLong(9, reference.getTimestamp());
            statement.setString(10, reference.getUrl());
            // getGeneratedKeys below can only return the new ID because RETURN_GENERATED_KEYS was
            // requested when the statement was prepared.
            statement.executeUpdate();
            ResultSet result = statement.getGeneratedKeys();
            if (result.next()) {
            	// Without a generated key the Link keeps its previous id.
            	reference.setId(result.getLong(1));
            }
            result.close();
        } catch (Exception e) {
            // Any exception lands here, including a failure to get a connection or a
            // NullPointerException from a null reference at getOrder, and it is logged before
            // being wrapped with its cause.
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing addContentLinkMySQL(): ")
                .append(e.toString())
                .toString(),
                e
            );
        } finally {
            // The statement is closed before the connection goes back to the pool, on both the
            // success path and the failure path.
            ConnectionPool.closeStatement(statement);
            pool.releaseConnection(connection);
        }
    }

    /**
     * Removes every reference held by the content.
     */
    public void deleteReferences(final  long siteId, final long contentID) throws DatabaseException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            // contentID is a long, so the SQL contains only digits; for site 4 and content 17 it
            // reads "DELETE FROM _4_references WHERE contentId = 17".
            statement.executeUpdate(
                new StringBuffer()
                .append("DELETE FROM _")
                .append(siteId)
                .append("_references WHERE contentId = ")
                .append(contentID)
                .toString()
            );
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing removeContentLinkMySQL(): ")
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
     * Removes every reference to the page, whichever content holds it.
     */
    public void deleteReferencesToPage(final  long siteId, final long pageId) throws DatabaseException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            // The same delete, keyed on pageId, so references to the page from every content are
            // removed in one statement.
            statement.executeUpdate(
                new StringBuffer()
                .append("DELETE FROM _")
                .append(siteId)
                .append("_references WHERE pageId = ")
                .append(pageId)
                .toString()
            );
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing removeContentLinkMySQL(): ")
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
     * Returns all references of one content, as an empty array when there are none.
     */
    public Link[] listReferences(final  long siteId, final long contentID) throws DatabaseException {
        // The raw list collects one Link per row and is copied into a typed array once the result
        // set is exhausted.
        ArrayList list = new ArrayList();
        ResultSet result = null;
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            result = statement.executeQuery(
                new StringBuffer()
                .append("SELECT * FROM _")
                .append(siteId)
                .append("_references WHERE")
                .append(" contentId = ")
                .append(contentID)
                .toString()
            );
            // There is no ORDER BY, so the Links come back in whatever order the database returns
            // the rows.
            while (result.next()) {
                list.add(readReference(result));
            }
            // Because the array is sized to the list, toArray fills it in place; with no rows it
            // has length 0.
            Link[] ret = new Link[list.size()];
            list.toArray(ret);
            return ret;
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing getAllReferencesInContentMySQL(): ")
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
     * DISTINCT lists each content id once, even when it references the page several times.
     */
    public long[] getLinkOwners(final  long siteId, final long pageId) throws DatabaseException {
        ArrayList list = new ArrayList();
        ResultSet result = null;
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            // If content 3 references page 9 twice and content 5 references it once, the result is
            // the ids 3 and 5, each once.
            result = statement.executeQuery(
                new StringBuffer()
                .append("SELECT DISTINCT contentId FROM _")
                .append(siteId)
                .append("_references WHERE pageId = ")
                .append(pageId)
                .toString()
            );
            while (result.next()) {
                // Ids are boxed into Long for the raw list and unboxed into the primitive array
                // below.
                list.add(new Long(result.getLong(1)));
            }
            // The copy loop keeps the query order, and no rows give an array of length 0.
            long[] ret = new long[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ret[i] = ((Long)list.get(i)).longValue();
            }
            return ret;
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing getAllReferencedContentsMySQL(): ")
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
     * Returns the references from one content to one page.
     */
    public Link[] getLinks(final  long siteId, final long pageId, final long contentId) throws DatabaseException {
        
    	ArrayList list = new ArrayList();
        ResultSet result = null;
        Connection connection = null;
        Statement statement = null;
        try {
            connection = pool.getConnection();
            statement = connection.createStatement();
            // The two conditions together narrow the rows to the links from one content to one
            // page, so a pair with no links yields an empty array.
            result = statement.executeQuery(
                new StringBuffer()
                .append("SELECT * FROM _")
                .append(siteId)
                .append("_references WHERE")
                .append(" contentId = ")
                .append(contentId)
                .append(" AND pageId = ")
                .append(pageId)
                .toString()
            );
            while (result.next()) {
                list.add(readReference(result));
            }
            Link[] ret = new Link[list.size()];
            list.toArray(ret);
            return ret;
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                new StringBuffer()
                .append("An exception has been occured while executing getAllReferencesMySQL(): ")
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
     * Column-to-field mapping mirrors saveReference; changing one requires changing the other.
     */
    private Link readReference(ResultSet resultSet) throws SQLException {
        // Each row gets a fresh Link; getLong returns 0 for an SQL NULL, so a NULL column reads
        // back as 0.
        Link ret = new Link();
        // ID is the generated key, the same value saveReference wrote back into the Link after its
        // insert.
        ret.setId(resultSet.getLong("ID"));
        ret.setOrder(resultSet.getLong("start"));
        ret.setLevel(resultSet.getLong("end"));
        ret.setCount(resultSet.getLong("start2"));
        ret.setSize(resultSet.getLong("end2"));
        ret.setPriority(resultSet.getLong("urlstart"));
        ret.setTimestamp(resultSet.getLong("urlend"));
        // Columns are read by name, so their physical order in the table does not matter here.
        ret.setUrl(resultSet.getString("url"));
        return ret;
    }

    /** Copies the reference tables of one site into new tables with all ids shifted by the given offset. */
	public long createReferenceTables(final String site, final String target, final long add) {
		// The statement is declared outside try so that finally can close it even when a CREATE
		// fails partway.
		Connection connection = null;
		Statement statement = null;
	    try {
	        connection = pool.getConnection();
	        statement = connection.createStatement();
	        // The table object built from target gives the new table's name, and the source table
	        // is site followed by that table's suffix.
	        ReferencesTable contentCounting = new ReferencesTable(target);
	        // ID is copied as 0; contentID and pageId are shifted by add unless 0, so with add
	        // 500, 12 becomes 512 and 0 stays 0. The other columns are copied unchanged.
	        statement.executeUpdate(
	            new StringBuffer()
	            .append("CREATE TABLE IF NOT EXISTS ")
	            .append(contentCounting.getTableName())
	            .append(" SELECT ")
	            .append("0 AS ID, ")
	            .append("IF (")
	            .append("contentID")
	            .append(", ")
	            .append("contentID")
	            .append(" + ")
	            .append(add)
	            .append(", 0) AS contentId, ")
	            .append("IF (")
	            .append("pageId")
	            .append(", ")
	            .append("pageId")
	            .append(" + ")
	            .append(add)
	            .append(", 0) AS pageId, ")
	            .append("start")
	            .append(", ")
	            .append("end")
	            .append(", ")
	            .append("start2")
	            .append(", ")
	            .append("end2")
	            .append(", ")
	            .append("urlStart")
	            .append(", ")
	            .append("urlEnd")
	            .append(", ")
	            .append("url")
	            .append(" FROM ")
	            .append(site)
	            .append(contentCounting.suffix())
	            .toString()
	        );
	        
	        // The date table shifts only dataID, the same way, and copies date as is; an existing
	        // target table is left unchanged.
	        ReferencesDateTable timestampsCounting = new ReferencesDateTable(target);
	        // This runs on the same statement after the reference copy; if the first CREATE
	        // throws, the date table is not copied at all.
	        statement.executeUpdate(
	            new StringBuffer()
	            .append("CREATE TABLE IF NOT EXISTS ")
	            .append(timestampsCounting.getTableName())
	            .append(" SELECT ")
	            .append("IF (")
	            .append("dataID")
	            .append(", ")
	            .append("dataID")
	            .append(" + ")
	            .append(add)
	            .append(", 0) AS dataID, ")
	            .append("date")
	            .append(" FROM ")
	            .append(site)
	            .append(timestampsCounting.suffix())
	            .toString()
	        );
	        
	        // finally also hands the statement to closeStatement, and JDBC allows close on a
	        // Statement that is already closed.
	        statement.close();
	    } catch (Exception e) {
	        // Failures are only logged; the caller always gets 0.
	        Log2.logError(getClass(), e);
	    } finally {
	        // Cleanup runs whether or not the copies succeeded, because the catch above swallows
	        // the failure.
	        ConnectionPool.closeStatement(statement);
	        pool.releaseConnection(connection);
	    }
	    return 0;
	}

}
