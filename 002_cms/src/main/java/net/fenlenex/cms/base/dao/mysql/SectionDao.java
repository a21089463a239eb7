/*
 * Reads and writes a site's sections in MySQL tables whose names carry the site id as a prefix,
 * such as _<siteId>_section. Alongside the section rows it handles per-user and per-group right
 * rows, per-language section names in _<siteId>_section_reallang, and visitor access lists kept by
 * inherited helpers. Writers store the section row, then replace its right rows, then pass the
 * visitor group and visitor id lists to setGroupAccess and setVisitorAccess. Readers select
 * section rows and pass each current row to mapSection, which fills a Section through further
 * queries. Methods that touch the database borrow a pooled connection and release it in a finally
 * block, so no connection is held between calls.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.SectionLanguageIndex;
import net.fenlenex.cms.base.SectionService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateLanguageException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.base.ElementForMenuBean;

public class SectionDao
    extends VisitorSiteAreaDao
    implements SectionService {

    /**
     * Shared pool from ConnectionPool.getInstance(). Every borrowed connection goes back through
     * releaseConnection, and the finally blocks do this even after an exception.
     */
    private ConnectionPool pool;


    public SectionDao() {
        pool = ConnectionPool.getInstance();
    }


    /**
     * Inserts a new section with all its rights and visitor access. The fresh id is written into
     * the passed Section before the inserts, so every later row and the returned object share it.
     * Any failure is logged and rethrown as DatabaseException.
     */
    public Section saveSection(Section section, long siteId)
                                                    throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement(
                                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                                            ResultSet.CONCUR_UPDATABLE);
            // The id comes from GlobalIdGenerator on the same connection. The _entity row and the
            // _section row both use it, so the two tables refer to the same object.
            long id = GlobalIdGenerator.nextId(connection);
            section.setId(id);
            // The _entity row records the id together with the name of this site's section table
            // as its second column.
            st.executeUpdate("insert into _" + siteId + "_entity values (" +
                             id + ",'_" + siteId + "_section')");
            // Boolean flags are stored as integers, with true as 1 and false as 0. mapSection
            // reads any value other than 1 back as false.
            int status = 0;
            if (section.getStatus())
                status = 1;
            int prot = 0;
            if (section.isSecure())
                prot = 1;
            // Parent id, status, admin id and protected flag are concatenated into the SQL. Name,
            // link and z_index are bound as parameters 1 to 3, in that order.
            PreparedStatement prepst = connection.prepareStatement(
                             "insert into _" + siteId + "_section ( ID, " +
                             "sectionID, name, link, status, adminID, " +
                             "protected, z_index)" +
                             "values (" + id + "," + section.getParentId() +
                             ", ?, ?, " + status + "," + section.getAdminID() +
                             ", " + prot + ", ?)");
            prepst.setString(1, section.getName());
            prepst.setString(2, section.getLink());
            prepst.setInt(3, section.getZIndex());
            prepst.executeUpdate();
            prepst.close();
            // User rights map each Long user id to a FlagPair. Its allowed and denied masks go to
            // rightEnabled and rightDisabled, one row per user, and an empty map inserts nothing.
            Enumeration e = section.getUserPermissions().keys();
            while (e.hasMoreElements()) {
                Long userId = (Long) e.nextElement();
                FlagPair fp = (FlagPair) section.getUserPermissions().get(
                                                                    userId);
                st.executeUpdate(
                        "INSERT INTO _" + siteId + "_user_data_right " +
                        "( dataID,userID,rightEnabled,rightDisabled) " +
                        "values (" + section.getId() + "," +
                        userId.longValue() + "," + fp.getAllowed() + "," +
                        fp.getDenied() + ")");
            }
            // Group rights map each Long group id to BitFlags, stored as one rights mask per
            // group.
            e = section.getGroupPermissions().keys();
            while (e.hasMoreElements()) {
                Long groupId = (Long) e.nextElement();
                BitFlags bf = (BitFlags) section.getGroupPermissions().get(
                                                                    groupId);
                st.executeUpdate(
                        "insert into _" + siteId + "_group_data_right " +
                        "( dataID,groupID,rights) " +
                        "values (" + section.getId() + "," +
                        groupId.longValue() + "," + bf.getBits() + ")");
            }
            st.close();
            // The inherited helpers write the visitor group and visitor lists under the new id
            // once the statement is closed.
            setGroupAccess(section.getId(), siteId, section.getVisitorGroupsIds());
            setVisitorAccess(section.getId(), siteId, section.getVisitorsIds());
            return section;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Adds a language-specific name for the section. It first looks for a row with the same
     * section id and language and throws DuplicateLanguageException if one exists. The passed
     * Section is returned unchanged; its language names are refreshed only by
     * loadSectionRealization.
     */
    public Section addSectionLanguage(String language_id,
                                 String real_name,
                                 Section section,
                                 long domain_id) throws DatabaseException,
                                                        DuplicateLanguageException {
        PreparedStatement pst = null;
        Connection connection = null;
        try {
            connection = pool.getConnection();
            pst = connection.prepareStatement(
                        "SELECT name FROM _" + domain_id +
                        "_section_reallang WHERE sectionId = ?" +
                        " AND language = ?");
            pst.setLong(1, section.getId());
            pst.setString(2, language_id);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                rs.close();
                throw new DuplicateLanguageException();
            }
            rs.close();
            pst = connection.prepareStatement(
                        "INSERT INTO _" + domain_id + "_section_reallang" +
                        " (sectionid, language, name) VALUES (?, ?, ?)");
            pst.setLong(1, section.getId());
            pst.setString(2, language_id);
            pst.setString(3, real_name);
            pst.executeUpdate();
            pst.close();
        }
        catch (Exception e) {
            // DuplicateLanguageException is passed to the caller as it is. Every other exception
            // is logged and wrapped in DatabaseException.
            if (e instanceof DuplicateLanguageException)
                throw (DuplicateLanguageException) e;
            Log2.logError(getClass(), e);
            throw new DatabaseException("Unexcepted error has been occured " +
                                        "in createSectionLanguageMySQL(): " +
                                        e.toString(), e);
        }
        finally {
            // JDBC defines close on an already closed statement as having no effect, so pst is
            // closed here on every path.
            try {
                if (pst != null)
                    pst.close();
                pool.releaseConnection(connection);
            }
            catch (SQLException e1) {}
        }
        return section;
    }


    /**
     * Returns the section with the given id, fully loaded by mapSection, or null when no row
     * matches.
     */
    public Section getSection(long section_id, long domain_id)
                                                    throws DatabaseException {
        Section section = null;
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(
                    "select * from _" + domain_id + "_section where ID=" +
                    section_id);
            if (rs.next())
                section = mapSection(rs, domain_id);
            rs.close();
            st.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
        return section;
    }


    /**
     * Adds each (language, name) pair from the section's reallang rows to the passed Section
     * through addLanguageRealization, then returns the same object. Names the section already
     * holds are not cleared first. mapSection also calls this to fill in language names.
     */
    public Section loadSectionRealization(Section section, long domain_id)
                                                    throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatement pst = connection.prepareStatement(
                                               "SELECT language, name FROM " +
                                               "_" + domain_id +
                                               "_section_reallang" +
                                               " WHERE sectionid = ?");
            pst.setLong(1, section.getId());
            ResultSet rs = pst.executeQuery();
            while (rs.next())
                section.addLanguageRealization(rs.getString(1), rs.getString(2));
            rs.close();
            pst.close();
            return section;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException("Unexpected error occured in " +
                                        "findSectionLanguageRealizationMySQL" +
                                        e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Updates a section, writes a backup row of the new values, and replaces its rights and
     * visitor access. It returns false, writing nothing, when another section under the same
     * parent already uses the link. It returns true after all writes.
     */
    public boolean updateSection(Section section, long siteId, long userId)
                                                        throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            // linkExists leaves out the section's own id, so keeping the current link is not a
            // conflict.
            if (linkExists(section.getLink(),
                           section.getId(),
                           siteId,
                           section.getParentId()))
                return false;
            Statement st = connection.createStatement(
                                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                                            ResultSet.CONCUR_UPDATABLE);
            int status = 0;
            int prot = 0;
            if (section.getStatus())
                status = 1;
            if (section.isSecure())
                prot = 1;
            // Parameters are 1 name, 2 link, 3 protected flag and 4 z_index. Parent, admin id,
            // status and the WHERE id are concatenated.
            PreparedStatement prepst = connection.prepareStatement(
                             "UPDATE _" + siteId + "_section SET " +
                             "sectionID = " + section.getParentId() + ", " +
                             "name = ?, link = ?, adminID=" +
                             section.getAdminID() + "," +
                             "status=" + status + ", protected = ?, z_index=? " +
                             "WHERE ID=" + section.getId());
            prepst.setString(1, section.getName());
            prepst.setString(2, section.getLink());
            prepst.setInt(3, prot);
            prepst.setInt(4, section.getZIndex());
            prepst.executeUpdate();
            prepst.close();
            // The backup repeats the values just written and adds the current time in milliseconds
            // since the epoch and the editing user's id. Each successful update therefore adds one
            // row to _section_backup.
            prepst = connection.prepareStatement(
                    "INSERT INTO _" + siteId + "_section_backup ( ID, " +
                    "sectionID, name, link, status, adminID, " +
                    "date_of_backup, userID, protected, z_index) " +
                    "VALUES (" + section.getId() + "," + section.getParentId() +
                    ", ?, ?," + status + " ," + section.getAdminID() + "," +
                    new Date().getTime() + "," + userId + ", ?, ?)");
            prepst.setString(1, section.getName());
            prepst.setString(2, section.getLink());
            prepst.setInt(3, prot);
            prepst.setInt(4, section.getZIndex());
            prepst.executeUpdate();
            prepst.close();
            // User rights are replaced by deleting every row for this section and then reinserting
            // from the map. Users absent from the map lose their row, and an empty map leaves
            // none.
            st.executeUpdate("DELETE FROM _" + siteId + "_user_data_right " +
                             "WHERE dataID=" + section.getId());
            Enumeration e = section.getUserPermissions().keys();
            while (e.hasMoreElements()) {
                Long userKey = (Long) e.nextElement();
                FlagPair fp = (FlagPair) section.getUserPermissions().get(
                                                                    userKey);
                st.executeUpdate(
                        "INSERT INTO _" + siteId + "_user_data_right " +
                        "( dataID,userID,rightEnabled,rightDisabled) " +
                        "VALUES (" + section.getId() + "," +
                        userKey.longValue() + "," + fp.getAllowed() + "," +
                        fp.getDenied() + ")");
            }
            // Group rights follow the same delete-then-reinsert pattern, so the table ends up
            // matching the group map exactly.
            st.executeUpdate("DELETE FROM _" + siteId + "_group_data_right " +
                             "WHERE dataID=" + section.getId());
            e = section.getGroupPermissions().keys();
            while (e.hasMoreElements()) {
                Long groupKey = (Long) e.nextElement();
                BitFlags bf = (BitFlags) section.getGroupPermissions().get(
                                                                    groupKey);
                st.executeUpdate(
                        "INSERT INTO _" + siteId + "_group_data_right " +
                        "( dataID,groupID,rights) " +
                        "VALUES (" + section.getId() + "," +
                        groupKey.longValue() + "," + bf.getBits() + ")");
            }
            st.close();
            setGroupAccess(section.getId(), siteId, section.getVisitorGroupsIds());
            setVisitorAccess(section.getId(), siteId, section.getVisitorsIds());
            return true;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Deletes the section together with its language names, rights, pages
     * and files.
     */
    public boolean deleteSection(long section_id,
                              long siteId)
                                        throws DatabaseException {
        // auto holds the connection's autocommit mode so it can be restored. restore is true while
        // a transaction is open, and the finally block rolls back only in that state, that is,
        // when something failed between setAutoCommit(false) and the commit.
        Connection connection = null;
        boolean auto = true;
        boolean restore = false;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            auto = connection.getAutoCommit();
            connection.setAutoCommit(false);
            restore = true;
            // These deletes are only queued. executeBatch runs them together in the order added:
            // section row, user rights, group rights, pages, files and last the entity row. Rows
            // of child sections are not part of this batch.
            st.addBatch("delete from _" + siteId + "_section where ID=" +
                        section_id);
            // Unlike the queued deletes, deleteAllLanguages runs at once, before the batch
            // executes, through a connection it takes from the pool itself.
            deleteAllLanguages(section_id, siteId);
            st.addBatch("delete from _" + siteId + "_user_data_right where " +
                        "dataID=" + section_id);
            st.addBatch("delete from _" + siteId + "_group_data_right where " +
                        "dataID=" + section_id);
            st.addBatch("delete from _" + siteId + "_page where " +
                        "sectionID=" + section_id);
            st.addBatch("delete from _" + siteId + "_file where sectionID=" +
                        section_id);
            st.addBatch("delete from _" + siteId + "_entity where ID=" +
                        section_id);
            st.executeBatch();
            connection.commit();
            // Autocommit is restored and restore cleared right after the commit. A later failure
            // in close or deleteAccess therefore triggers no rollback of the committed deletes.
            connection.setAutoCommit(auto);
            restore = false;
            st.close();
            // The inherited helper removes visitor access entries after the commit, outside the
            // batch.
            deleteAccess(siteId, section_id);
            return true;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            if (restore) {
                try {
                    connection.rollback();
                    connection.setAutoCommit(auto);
                }
                catch (SQLException e1) {
                    Log2.logError(getClass(), e1);
                }
            }
            pool.releaseConnection(connection);
        }
    }


    /**
     * Deletes one language name of the section. When no row matched it returns false and leaves
     * the Section untouched. Otherwise it also removes the name from the in-memory Section so the
     * object matches the table.
     */
    public boolean deleteSectionLanguage(Section section,
                                 String language_id,
                                 long domain_id)
                                            throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatement st = connection.prepareStatement(
                                        "DELETE FROM _" + domain_id +
                                        "_section_reallang" +
                                        " WHERE sectionid = " + section.getId() +
                                        " AND language = ?");
            st.setString(1, language_id);
            int rows = st.executeUpdate();
            st.close();
            if (rows <= 0)
                return false;
            section.removeLanguageRealization(language_id);
            return true;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException("Unexpected error has been occured " +
                                        "in deleteSectionLanguageMySQL" +
                                        e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Deletes every language name of a section. executeUpdate returns a non-negative count for a
     * DELETE, so the result is true even when no row existed. The method signals failure only by
     * throwing DatabaseException.
     */
    private boolean deleteAllLanguages(long section_id,
                                       long domain_id)
                                throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            int rows = st.executeUpdate("DELETE FROM _" + domain_id +
                                        "_section_reallang" +
                                        " WHERE sectionId = " + section_id);
            st.close();
            if (rows >= 0)
                return true;
            return false;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException("Unexpected error has been occured " +
                                        "in deleteAllSectionLanguageMySQL" +
                                        e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Returns false when another section under the same parent already has
     * the given name or link.
     */
    public boolean checkSectionName(String name, String link, long section_id,
                                 long parentID, long siteId)
                                            throws DatabaseException {
        // Looks for a sibling matching on name or link, with the section's own row excluded by ID
        // <> section_id, and one such row is enough for false. Example: a sibling named "News"
        // with link "news" makes checkSectionName("News", "other", ...) return false. True means
        // both values are free under that parent.
        Connection connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatement pst = connection.prepareStatement(
                                            "SELECT * FROM _" + siteId +
                                            "_section WHERE ID <>" + section_id +
                                            " AND sectionID=" + parentID +
                                            " AND (name= ? OR link = ?)");
            pst.setString(1, name);
            pst.setString(2, link);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                rs.close();
                pst.close();
                return false;
            }
            rs.close();
            pst.close();
            return true;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Returns the direct children of sectionID as an array, which is empty when there are none.
     * Binary name order compares bytes, so for ASCII names "Zoo" sorts before "apple". Each row
     * goes through mapSection, which runs further queries per section.
     */
    public Section[] listSections(long sectionID, long siteId)
                                                throws DatabaseException {
        Vector ar = new Vector();
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from _" + siteId +
                                           "_section where sectionID=" +
                                           sectionID + " order by binary name");
            while (rs.next())
                ar.add(mapSection(rs, siteId));
            rs.close();
            st.close();
            Section[] result = new Section[ar.size()];
            ar.toArray(result);
            return result;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Returns every section of the site, root included, as a Vector of fully mapped Section
     * objects in binary name order.
     */
    public Vector getSections(long siteId) throws DatabaseException {
        Vector ar = new Vector();
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from _" + siteId +
                                           "_section order by binary name");
            while (rs.next())
                ar.add(mapSection(rs, siteId));
            rs.close();
            st.close();
            return ar;
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Searches the whole site, not one parent. checkSectionName keeps names unique only among
     * siblings, so several rows may match. With no ORDER BY, the first row MySQL returns is used,
     * and the result is null when none match.
     */
    public Section findSectionByName(String name,
                                     long siteId)
                                       throws DatabaseException {
        Section section = null;
        Connection connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatement st = connection.prepareStatement(
                    "select * from _" + siteId + "_section where " +
                    "name=?");
            st.setString(1, name);
            ResultSet rs = st.executeQuery();
            if (rs.next())
                section = mapSection(rs, siteId);
            rs.close();
            st.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
        return section;
    }


    /**
     * The root section is the row whose parent column sectionID is 0. The result is null when the
     * site has no such row.
     */
    public Section getRootSection(long siteId) throws DatabaseException {
        Section section = null;
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(
                    "select * from _" + siteId + "_section where " +
                    "sectionID=0");
            if (rs.next())
                section = mapSection(rs, siteId);
            rs.close();
            st.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
        return section;
    }


    /**
     * Checks whether the section has child sections.
     */
    public boolean hasChildSections(long sectionId,
                               long site_id)
                                    throws DatabaseException {
        // Only the existence of a child row matters, so limit 1 is enough, and the answer is true
        // as soon as one row comes back.
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(
                        "select * from _" + site_id + "_section where " +
                        "sectionID=" + sectionId + " limit 1");
            if (rs.next()) {
                rs.close();
                st.close();
                return true;
            }
            rs.close();
            st.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
        return false;
    }


    /**
     * Builds a Section from the current row of rs; the caller positions the cursor and keeps
     * ownership of rs. The right rows are read through a statement on a connection borrowed here,
     * so the caller's result set stays open and its loop can go on. Exceptions are wrapped without
     * logging, and the public callers log them.
     */
    Section mapSection(ResultSet rs, long siteId)
                                        throws DatabaseException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            Section section = new Section(rs.getString("name"),
                                          rs.getLong("sectionID"),
                                          rs.getLong("adminID"));
            section.setId(rs.getLong("ID"));
            section.setLink(rs.getString("link"));
            // status and protected count as true only when they equal 1; 0 or any other value maps
            // to false.
            boolean st = true;
            if (rs.getInt("status") != 1)
                st = false;
            section.setStatus(st);
            st = true;
            if (rs.getInt("protected") != 1)
                st = false;
            section.setSecure(st);
            section.setZIndex(rs.getInt("z_index"));
            Hashtable user_permissions = new Hashtable();
            Statement statement = connection.createStatement();
            ResultSet rsRights = statement.executeQuery(
                                "select * from _" + siteId + "_user_data_right " +
                                "where dataID=" + section.getId());
            while (rsRights.next()) {
                FlagPair fp = new FlagPair(rsRights.getLong("rightEnabled"),
                                           rsRights.getLong("rightDisabled"));
                // The permission maps are keyed by Long user or group id, and saveSection and
                // updateSection cast the keys back to Long.
                user_permissions.put(new Long(rsRights.getLong("userID")), fp);
            }
            section.setUserPermissions(user_permissions);
            rsRights.close();
            Hashtable dga = new Hashtable();
            // The statement is reused, and executing a new query on it closes the user-rights
            // result set read above.
            rsRights = statement.executeQuery(
                        "select * from _" + siteId + "_group_data_right " +
                        "where dataID=" + section.getId());
            while (rsRights.next()) {
                BitFlags bf = new BitFlags(rsRights.getLong("rights"));
                dga.put(new Long(rsRights.getLong("groupID")), bf);
            }
            section.setGroupPermissions(dga);
            // Language names come from loadSectionRealization, which borrows one more connection
            // for its query.
            loadSectionRealization(section, siteId);
            rsRights.close();
            statement.close();
            // Inherited listing helpers supply the visitor group and visitor ids, which completes
            // the same fields that saveSection and updateSection write back.
            section.setVisitorGroupsIds(
                                listGroupAccess(section.getId(), siteId));
            section.setVisitorsIds(
                                listVisitorAccess(section.getId(), siteId));
            return section;
        }
        catch (Exception e) {
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(connection);
        }
    }


    /**
     * Reports whether a section other than sectionId, under the same parent, already uses
     * linkName. When no connection can be obtained it logs and answers false. Other SQL errors
     * propagate as SQLException to updateSection, which wraps them.
     */
    private boolean linkExists(String linkName,
                               long sectionId,
                               long site_id,
                               long parentID)
                                    throws SQLException {
        Connection connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatement st = connection.prepareStatement(
                    "SELECT id FROM _" + site_id + "_section WHERE " +
                    "link = ? AND id != " + sectionId +
                    " AND sectionID = " + parentID);
            st.setString(1, linkName);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                rs.close();
                st.close();
                return true;
            }
            rs.close();
            st.close();
        }
        catch (GetConnectionException ex) {
            Log2.logError(getClass(), ex);
            return false;
        }
        finally {
            pool.releaseConnection(connection);
        }
        return false;
    }


    /**
     * Returns the ID of the section's main page, or -1 if there is none.
     */
    public long getHomePageId(long sectionId, long domain_id) {
        // r stays -1 when the section has no page with main = 1. It also stays -1 when the query
        // fails, because exceptions here are only logged and not rethrown.
        Statement st = null;
        ResultSet rs = null;
        long r = -1;
        Connection connection = null;
        try {
            connection = pool.getConnection();
            st = connection.createStatement();
            rs = st.executeQuery(
                    "SELECT id FROM _" + domain_id + "_page " +
                    "WHERE sectionID=" + sectionId + " AND main = 1");
            if (rs.next())
                r = rs.getLong("ID");
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (st != null)
                    st.close();
                pool.releaseConnection(connection);
            }
            catch (SQLException ex) {}
        }
        return r;
    }


    /**
     * Bit 1 checks child sections, bit 4 pages, bit 2 files.
     */
    public boolean checkRelation(long section_id, long site_id, int code)
                                                throws DatabaseException {
        // Each bit enables one check, tested in the order subsections, pages, files, and the first
        // check that finds a row ends the call with true. Example: code 5 sets bits 1 and 4, so
        // subsections and then pages are checked while files are skipped. Code 0 returns false
        // without running any query.
        if (((code & 1) != 0) &&
            hasSubsections(section_id, site_id))
            return true;
        if (((code & 4) != 0) &&
            hasPages(section_id, site_id))
            return true;
        if (((code & 2) != 0) &&
            hasFiles(section_id, site_id))
            return true;
        return false;
    }


    /**
     * Runs the same test as hasChildSections. The outer handler catches a failure to obtain a
     * connection. Errors during the query are wrapped by the inner handler, and the inner finally
     * releases the connection in both cases.
     */
    public boolean hasSubsections(long section_id, long site_id)
                                            throws DatabaseException {
        try {
            ConnectionPool ap = ConnectionPool.getInstance();
            boolean ex = false;
            Connection connection = ap.getConnection();
            try {
                String sql = "SELECT * FROM _" + site_id + "_section " +
                             "WHERE sectionId = " + section_id + " LIMIT 1";
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(sql);
                if (rs.next())
                    ex = true;
                rs.close();
                st.close();
            }
            catch (Exception e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(e.toString(), e);
            }
            finally {
                ap.releaseConnection(connection);
            }
            return ex;
        }
        catch (GetConnectionException e2) {
            Log2.logError(getClass(), e2);
            throw new DatabaseException(e2.toString(), e2);
        }
    }


    /**
     * True when at least one row of the site's _page table has this section as its sectionId.
     */
    public boolean hasPages(long section_id, long site_id)
                                            throws DatabaseException {
        try {
            ConnectionPool ap = ConnectionPool.getInstance();
            boolean ex = false;
            Connection connection = ap.getConnection();
            try {
                String sql = "SELECT * FROM _" + site_id + "_page " +
                             "WHERE sectionId = " + section_id + " LIMIT 1";
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(sql);
                if (rs.next())
                    ex = true;
                rs.close();
                st.close();
            }
            catch (Exception e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(e.toString(), e);
            }
            finally {
                ap.releaseConnection(connection);
            }
            return ex;
        }
        catch (GetConnectionException e2) {
            Log2.logError(getClass(), e2);
            throw new DatabaseException(e2.toString(), e2);
        }
    }


    /**
     * True when at least one row of the site's _file table has this section as its sectionId.
     */
    public boolean hasFiles(long section_id, long site_id)
                                                throws DatabaseException {
        try {
            ConnectionPool ap = ConnectionPool.getInstance();
            boolean ex = false;
            Connection connection = ap.getConnection();
            try {
                String sql = "SELECT * FROM _" + site_id + "_file " +
                             "WHERE sectionId = " + section_id + " LIMIT 1";
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(sql);
                if (rs.next())
                    ex = true;
                rs.close();
                st.close();
            }
            catch (Exception e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(e.toString(), e);
            }
            finally {
                ap.releaseConnection(connection);
            }
            return ex;
        }
        catch (GetConnectionException e2) {
            Log2.logError(getClass(), e2);
            throw new DatabaseException(e2.toString(), e2);
        }
    }


    /**
     * Transforms relative section link to absolute section id
     * It's similar with "cd" command in unix system.
     */
    public long findSectionId(long siteId, String[] links)
                                        throws DatabaseException {
        // An empty path resolves to siteId itself, and no query is run.
        if (links.length == 0)
            return siteId;
        // sectionId stays 0 when the query returns no row, so 0 means the path did not resolve.
        long sectionId = 0;
        try {
            ConnectionPool ap = ConnectionPool.getInstance();
            Connection connection = ap.getConnection();
            try {
                // The table prefix is built from siteId, so siteId names the site's section
                // table here, and the walk always starts at that table's root row (sectionId = 0).
                // It does not start at a section with that id.
                String tableName = "`_" + siteId + "_section`";
                // Each path element adds one self-join where alias t(i+2) is a child of t(i+1),
                // and the id of the last alias t(n+1) is selected. Example for siteId 7 and links
                // {"news", "local"}: SELECT t3.id as id FROM ((`_7_section` t1 LEFT JOIN
                // `_7_section` t2 ON t1.id = t2.sectionId ) LEFT JOIN `_7_section` t3 ON t2.id =
                // t3.sectionId ) WHERE t1.sectionId = 0 AND LOWER(t2.link) = LOWER(?) AND
                // LOWER(t3.link) = LOWER(?).
                String sq2 = "SELECT t" + (links.length + 1) +
                             ".id as id FROM ";
                String sq3 = tableName + " t1";
                String sq4 = "t1.sectionId = 0";
                for (int i = 0; i < links.length; i++) {
                    sq3 = "(" + sq3 + " LEFT JOIN " + tableName + " t" +
                          (i + 2) + " ON " + "t" + (i + 1) +
                          ".id = t" + (i + 2) + ".sectionId )";
                    sq4 += " AND LOWER(t" + (i + 2) + ".link) = LOWER(?)";
                }
                // The WHERE tests on every joined alias drop rows where a LEFT JOIN found no
                // child, so only complete paths from the root match.
                String sq = sq2 + sq3 + " WHERE " + sq4;
                PreparedStatement st = connection.prepareStatement(sq);
                // Placeholder i+1 binds links[i] to the condition on alias t(i+2), in the
                // same order the loop above appended them. Links are matched case-insensitively.
                for (int i = 0; i < links.length; i++)
                    st.setString(i + 1, links[i]);
                ResultSet rs = st.executeQuery();
                // Only the first matching row is read.
                if (rs.next())
                    sectionId = rs.getLong("id");
                rs.close();
                st.close();
            }
            catch (Exception e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(e.toString(), e);
            }
            finally {
                ap.releaseConnection(connection);
            }
            return sectionId;
        }
        catch (GetConnectionException e2) {
            Log2.logError(getClass(), e2);
            throw new DatabaseException(e2.toString(), e2);
        }
    }


    /**
     * Returns the name of the site's root section.
     */
    public String getRootSectionName(long siteId) throws DatabaseException {
        // The result is null when the site has no row with sectionID 0. Only SQLException is
        // caught inside, and it is logged and wrapped.
        String section_name = null;
        try {
            ConnectionPool ap = ConnectionPool.getInstance();
            Connection connection = ap.getConnection();
            try {
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(
                        "select * from _" + siteId + "_section " +
                        "where sectionID=0");
                if (rs.next())
                    section_name = rs.getString("name");
                rs.close();
                st.close();
            }
            catch (SQLException e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(e.toString(), e);
            }
            finally {
                ap.releaseConnection(connection);
            }
            return section_name;
        }
        catch (GetConnectionException e2) {
            Log2.logError(getClass(), e2);
            throw new DatabaseException(e2.toString(), e2);
        }
    }


    /**
     * Copies every non-root section of the source table into a new table with ids shifted by
     * rootChange, and returns the largest id in the new table. It returns 0 when anything fails,
     * because errors are logged and not thrown. Example with rootChange 100, sourceSiteId 5 and
     * targetSiteId 105: row ID 12 under parent 5 becomes ID 112 under 105, and row ID 13 under 12
     * becomes ID 113 under 112.
     */
    public long copySectionTable(String fromTableId, String toTableId,
                              long sourceSiteId, long targetSiteId,
                              long rootChange) {
        long result = 0;
        Connection dbCon = null;
        try {
            dbCon = pool.getConnection();
            Statement statement = dbCon.createStatement();
            SectionTable st = new SectionTable(toTableId);
            // The root row (sectionID 0) is left out. MySQL's IF treats 0 as false, so an adminID
            // of 0 stays 0 while any other value is shifted by rootChange like the ids.
            statement.executeUpdate(
                        "CREATE TABLE IF NOT EXISTS " + st.getTableName() + " " +
                        "SELECT ID + " + rootChange + " AS ID, " +
                        "sectionID, " +
                        "name, " +
                        "link, " +
                        "status, " +
                        "IF (adminID, adminID + " + rootChange + ", 0) AS adminID, " +
                        "protected, " +
                        "z_index " +
                        "FROM " + fromTableId + st.suffix() + " " +
                        "WHERE sectionID != 0");
            // Parent ids are still the unshifted source ids at this point. Direct children of
            // sourceSiteId are re-parented to targetSiteId first, and the next update excludes
            // targetSiteId so those rows are not shifted twice.
            statement.executeUpdate(
                        "UPDATE " + st.getTableName() + " SET " +
                        "sectionID = " + targetSiteId + " " +
                        "WHERE sectionID = " + sourceSiteId);
            // Every other parent id is shifted by rootChange, matching the shift already applied
            // to ID in the copy.
            statement.executeUpdate(
                        "UPDATE " + st.getTableName() + " SET " +
                        "sectionID = sectionID + " + rootChange + " " +
                        "WHERE sectionID != 0 AND " +
                        "sectionID != " + targetSiteId);
            // MAX(ID) over an empty table is SQL NULL, which getLong reads as 0, so a copy with no
            // rows returns 0.
            ResultSet rs = statement.executeQuery(
                                        "SELECT MAX(ID) FROM " + st.getTableName());
            rs.next();
            result = Math.max(result, rs.getLong(1));
            statement.close();
            // Once the new table exists, the inherited helper copies visitor access from the
            // source site to the target site.
            copyAccess(sourceSiteId, targetSiteId);
        }
        catch (Exception ex) {
            Log2.logError(getClass(), ex);
        }
        finally {
            pool.releaseConnection(dbCon);
        }
        return result;
    }


    public long sectionIdOf(String sectionName, String sectionLink, long sectionId) {
        return sectionId;
    }


    /**
     * The service's name for sectionIdOf.
     */
    public long createSectionTable(String user, String password, long siteId) {
        return sectionIdOf(user, password, siteId);
    }


    /**
     * Lists the visible (status != 0) direct children of parentId as menu beans, named in the
     * requested language. The table names come from SectionTable and SectionReallangTable, both
     * built from the "_<siteId>_" prefix.
     */
    public ArrayList listChildSections(long siteId, long parentId, String language,
                                         String defaultLanguage) throws DatabaseException {
        ArrayList al = new ArrayList();
        Connection dbCon = null;
        try {
            dbCon = pool.getConnection();
            NameKeeper s = new SectionTable("_" + siteId + "_");
            NameKeeper r = new SectionLanguageIndex.SectionReallangTable("_" + siteId + "_");
            String sqlQuery = "";
            // For a non-default language the LEFT JOIN gives one row per stored name. LLL is that
            // name's language, or the default language through IFNULL when the section has no name
            // at all. HAVING LLL = ? keeps only rows in the requested language, so a section
            // lacking a name in it is left out. Example with language "de" and default "en": a
            // section with only an "fr" name gets LLL "fr" and is dropped.
            if (!language.equals(defaultLanguage))
                sqlQuery = "SELECT " + s.getTableName() + ".ID, " + s.getTableName() +
                           ".name AS name1, " +
                                              s.getTableName() +
                           ".link, " +
                                              s.getTableName() +
                           ".z_index, " +
                                              r.getTableName() +
                           ".name AS name2, " +
                                              "IFNULL(" +
                                              r.getTableName() +
                           ".language, ?) AS LLL" +
                           " FROM " + s.getTableName() + " LEFT JOIN " + r.getTableName() +
                           " ON " + s.getTableName() + ".ID" +
                                  " = " + r.getTableName() + ".sectionid" +
                           " WHERE " + s.getTableName() + ".sectionID" +
                                  " = " + parentId + " AND " +
                           s.getTableName() + ".status != 0 " +
                           " HAVING LLL = ?";
            else
                sqlQuery = "SELECT " + s.getTableName() + ".ID, " + s.getTableName() +
                           ".name AS name1, " +
                                              s.getTableName() +
                           ".link, " +
                                              s.getTableName() +
                           ".z_index, " +
                                              "null AS name2, ? AS LLL" +
                           " FROM " + s.getTableName() +
                           " WHERE " + s.getTableName() + ".sectionID" +
                                  " = " + parentId + " AND " +
                           s.getTableName() + ".status != 0 ";
            // Parameter 1 is always the default language, used by IFNULL in one query and as the
            // constant LLL in the other. Parameter 2, the requested language for HAVING, exists
            // only in the joined query.
            PreparedStatement pst = dbCon.prepareStatement(sqlQuery);
            pst.setString(1, defaultLanguage);
            if (!language.equals(defaultLanguage))
                pst.setString(2, language);
            ResultSet rs = pst.executeQuery();
            while (rs.next()) {
                ElementForMenuBean bean = new ElementForMenuBean();
                long section_id = rs.getLong(s.getTableName() + ".ID");
                bean.setId(section_id);
                String name = "";
                // name2 holds the translated name. It is always null in the default-language
                // query, and then name1, the section's own name, is used.
                name = rs.getString("name2");
                if (name == null)
                    name = rs.getString("name1");
                bean.setName(name);
                bean.setLink(rs.getString(s.getTableName() + ".link"));
                // Each bean is flagged as a section and not as an index entry. No parent id is set
                // here, unlike in listSectionsOf.
                bean.setSection(true);
                bean.setIndex(false);
                bean.setZIndex(rs.getInt(s.getTableName() + ".z_index"));
                al.add(bean);
            }
            rs.close();
            pst.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(dbCon);
        }
        return al;
    }


    /**
     * Returns the visible sections of the whole site as menu beans, each carrying its parent id,
     * with the same language rules as listChildSections.
     */
    public ArrayList listSectionsOf(long siteId, String language,
                                     String defaultLanguage) throws DatabaseException {
        ArrayList al = new ArrayList();
        Connection dbCon = null;
        try {
            dbCon = pool.getConnection();
            NameKeeper s = new SectionTable("_" + siteId + "_");
            NameKeeper r = new SectionLanguageIndex.SectionReallangTable("_" + siteId + "_");
            String sqlQuery = "";
            // This has the same shape as listChildSections but covers the whole table. The OR
            // keeps root rows (sectionID 0) even when they have no name in the requested language.
            if (!language.equals(defaultLanguage))
                sqlQuery = "SELECT " + s.getTableName() + ".ID, " + s.getTableName() +
                           ".sectionID, " +
                                 s.getTableName() +
                           ".name AS name1, " +
                                 s.getTableName() +
                           ".link, " +
                                 s.getTableName() +
                           ".z_index, " +
                                 r.getTableName() +
                           ".name AS name2, " +
                                 "IFNULL(" +
                                 r.getTableName() +
                           ".language, ?) AS LLL" +
                           " FROM " + s.getTableName() + " LEFT JOIN " + r.getTableName() +
                           " ON " + s.getTableName() + ".ID" +
                                  " = " + r.getTableName() + ".sectionid" +
                           " WHERE " + s.getTableName() + ".status != 0 " +
                           " HAVING LLL = ?" +
                           " OR " + s.getTableName() + ".sectionID=0";
            else
                sqlQuery = "SELECT " + s.getTableName() + ".ID, " + s.getTableName() +
                           ".sectionID, " +
                                 s.getTableName() +
                           ".name AS name1, " +
                                 s.getTableName() +
                           ".link, " +
                                 s.getTableName() +
                           ".z_index, " +
                                 "null AS name2, ? AS LLL" +
                           " FROM " + s.getTableName() +
                           " WHERE " + s.getTableName() + ".status != 0 ";
            // Parameters are bound as in listChildSections: the default language first, and the
            // requested language second only in the joined query.
            PreparedStatement pst = dbCon.prepareStatement(sqlQuery);
            pst.setString(1, defaultLanguage);
            if (!language.equals(defaultLanguage))
                pst.setString(2, language);
            ResultSet rs = pst.executeQuery();
            while (rs.next()) {
                ElementForMenuBean bean = new ElementForMenuBean();
                long section_id = rs.getLong(s.getTableName() + ".ID");
                bean.setId(section_id);
                String name = "";
                name = rs.getString("name2");
                if (name == null)
                    name = rs.getString("name1");
                bean.setName(name);
                bean.setLink(rs.getString(s.getTableName() + ".link"));
                bean.setSection(true);
                // The parent id is copied into each bean, so the flat list still carries each
                // section's place in the tree.
                bean.setParentId(rs.getLong(s.getTableName() + ".sectionID"));
                bean.setIndex(false);
                bean.setZIndex(rs.getInt(s.getTableName() + ".z_index"));
                al.add(bean);
            }
            rs.close();
            pst.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(dbCon);
        }
        return al;
    }


    /**
     * Returns the section's own name column, not a translation, or null when no row has that id.
     */
    public String getSectionName(long site_id, long sectionID) throws DatabaseException {
        String result = null;
        Connection dbCon = null;
        try {
            dbCon = pool.getConnection();
            Statement s = dbCon.createStatement();
            SectionTable st = new SectionTable("_" + site_id + "_");
            String sqlQ = "SELECT name " +
                          "FROM " + st.getTableName() + " " +
                          "WHERE ID = " + sectionID;
            ResultSet rs = s.executeQuery(sqlQ);
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            s.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(dbCon);
        }
        return result;
    }


    public String getSectionStatus(long site_id, long sectionID) throws DatabaseException {
        String result = null;
        Connection dbCon = null;
        try {
            dbCon = pool.getConnection();
            Statement s = dbCon.createStatement();
            String sqlQ = "";
            s.close();
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(dbCon);
        }
        return result;
    }


    /**
     * Builds the link path of the section, starting below the site root.
     */
    public String getSectionPath(long site_id, long id) throws DatabaseException {
        // A site id or section id of 0 yields the empty string without any query. Otherwise
        // buildPath walks up the parents on one borrowed connection, and any failure surfaces as
        // DatabaseException.
        if (site_id == 0 || id == 0)
            return "";
        String result = "";
        Connection dbCon = null;
        try {
            dbCon = pool.getConnection();
            return buildPath(dbCon, site_id, id);
        }
        catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            pool.releaseConnection(dbCon);
        }
    }


    /**
     * Walks up through sectionID and prepends one separator and link per level. A section whose id
     * equals site_id is the root and gives just the separator. The walk stops at a parent of 0 or
     * site_id, so the root's link never appears. Example with separator "/", site 7, section 20
     * (link "b", parent 15) and section 15 (link "a", parent 7): the result is "/a/b".
     */
    private String buildPath(Connection dbCon, long site_id, long sectionID) throws SQLException {
        // File.separator depends on the platform, so the same section gets a different path string
        // on different systems.
        String fileSeparator = File.separator;
        if (site_id == sectionID) {
            return fileSeparator;
        }
        String result = "";
        long parentID = 0;
        Statement s = dbCon.createStatement();
        SectionTable st = new SectionTable("_" + site_id + "_");
        String sqlQuery = "SELECT link, sectionID" +
                          " FROM " + st.getTableName() +
                          " WHERE ID = " + sectionID;
        ResultSet rs = null;
        try {
            rs = s.executeQuery(sqlQuery);
            // The row is assumed to exist. If next() finds none, reading the columns throws
            // SQLException, which getSectionPath wraps.
            rs.next();
            result = fileSeparator + rs.getString(1);
            parentID = rs.getLong(2);
        }
        finally {
            if (rs != null)
                rs.close();
            s.close();
        }
        // Each level runs one query, so the number of queries equals the section's depth below the
        // root.
        if (parentID == 0 || parentID == site_id)
            return result;
        return buildPath(dbCon, site_id, parentID) + result;
    }


}
