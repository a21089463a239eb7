/*
 * Keeps file metadata in per-site MySQL tables named _<siteId>_file, plus one row per file in
 * _<siteId>_entity, while the file bytes are handled through Resource and FileUtil. The upload
 * methods read a multipart request with FileUploadReader and turn it into a Resource or an Upload
 * with a sanitized name, which saveResource or updateResource then write to the database. Each
 * database method borrows a pooled connection and returns it in a finally block; most log a
 * failure and rethrow it as DatabaseException. Saves and updates hold the shared lock across the
 * duplicate-name check and the write. Lookups that build ResourceItem objects leave out system
 * files, and copyResources clones one site's file table with shifted IDs.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.FileUtil;
import net.fenlenex.cms.base.ResourceService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Upload;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;

/**
 * Implements ResourceService on top of the shared ConnectionPool; an instance has no per-request
 * state apart from the lock, so one instance can serve many callers.
 */
public class ResourceStore implements ResourceService {
    private ConnectionPool database;
    // guards the duplicate-name check together with the following insert/update
    private Object lock;

    public ResourceStore() {
        // The pool is the process-wide singleton, so every instance of this class draws on the
        // same connections.
        this.database = ConnectionPool.getInstance();
        // The lock belongs to the instance, so the name check is only serialized among callers
        // that share this same object.
        this.lock = new Object();
    }

    /**
     * Builds an unsaved Resource from the request: the content stream is attached as it is, and
     * nothing reaches the database until saveResource is called.
     */
    public Resource uploadResource(HttpServletRequest request) throws IllegalArgumentException, IOException {
        FileUploadReader reader = new FileUploadReader();

        InputStream is = reader.readStream(request);
        Resource resource = new Resource();
        resource.setContent(is);

        String filename = reader.getFileName();
        if (filename != null) {
            // The name and filename get the same sanitized value, so a later isFilenameFree check
            // compares against that sanitized form.
            filename = NameSanitizer.sanitize(filename);
            resource.setName(filename);
            resource.setFilename(filename);
        } else {
            // no file sent: no file name either, as uploadFile gives it
            resource.setFilename(null);
        }
        return resource;
    }

    /**
     * Returns null when the request carries no file, so callers must check before using the
     * result; none of the form parameters are read in that case.
     */
    public Upload readUploadInfo(HttpServletRequest request) throws IllegalArgumentException, IOException {
        FileUploadReader reader = new FileUploadReader();
        InputStream is = reader.readStream(request);

        String filename = reader.getFileName();
        Upload upload = null;
        if (filename != null) {
            filename = NameSanitizer.sanitize(filename);
            upload = new Upload();
            upload.setContent(is);
            upload.setName(filename);
            // Each setter below takes the named form parameter as it stands; a parameter that is
            // absent leaves that field null.
            upload.setPath(reader.getParameter("bycontent"));
            upload.setType(reader.getParameter("byname"));
            upload.setUrl(reader.getParameter("script"));
            upload.setFilename(reader.getParameter("zip"));
            upload.setDescription(reader.getParameter("language"));
            // The sectionID parameter, when present, is parsed into the size field; a non-numeric
            // value throws NumberFormatException out of this method.
            if (reader.getParameter("sectionID") != null) {
                upload.setSize(Long.parseLong(reader.getParameter("sectionID")));
            }
        }
        return upload;
    }

    /**
     * Fills an existing Resource from the request and returns the reader, so the caller can still
     * read the other form fields from it.
     */
    public FileUploadReader uploadFile(HttpServletRequest request, Resource resource) throws IllegalArgumentException, IOException {
        FileUploadReader fileScan = new FileUploadReader();
        try {
            // The whole upload is buffered into a byte array here, unlike uploadResource, which
            // keeps a stream.
            resource.setContent(fileScan.readContent(request).toByteArray());
        } catch (NullPointerException ignored) {
            // no uploaded content; the resource keeps its current content
        }
        String fileName = fileScan.getFileName();
        // An empty file name is handled like a missing one: the name and filename are both cleared
        // instead of keeping their previous values.
        if ((fileName == null) || (fileName.equals(""))) {
            resource.setName(null);
            resource.setFilename(null);
        } else {
            fileName = NameSanitizer.sanitize(fileName);
            resource.setName(fileName);
            resource.setFilename(fileName);
        }
        return fileScan;
    }

    /**
     * Returns null when no row has that ID; any failure, including a failed connection, is logged
     * and rethrown as DatabaseException.
     */
    public Resource getResource(long resourceId, long siteId) throws DatabaseException {
        Resource resource = null;
        Connection connection = null;
        try {
            connection = this.database.getConnection();
            Statement st = connection.createStatement();
            // The site ID selects the table, so site 7 reads from _7_file; both values are longs,
            // so only digits reach the SQL text.
            ResultSet rs = st.executeQuery(new StringBuffer().append("select * from _").append(siteId).append("_file where ID=").append(resourceId).toString());
            if (rs.next()) {
                resource = readResource(siteId, rs);
            }
            rs.close();
            st.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            // Runs on success and on failure, so the pooled connection is always handed back.
            this.database.releaseConnection(connection);
        }
        return resource;
    }

    /**
     * Chooses its match from which arguments are present: content only searches the whole section,
     * filename only matches by name, and both require the name to match and the stored bytes to
     * equal content. With both null, no query runs and the result is null.
     */
    public ResourceItem findResource(String filename, byte[] content, long siteId, long sectionId) throws DatabaseException {
        ResourceItem resourceItem = null;
        Connection connection = null;
        try {
            connection = this.database.getConnection();
            ResultSet rs = null;
            if (filename == null) {
                // no name given: match by content among all files of the section
                if (content != null) {
                    PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("select * from _").append(siteId).append("_file where sectionID=?").toString());
                    ps.setLong(1, sectionId);
                    rs = ps.executeQuery();
                    // Every row in the section is checked, and a later match replaces an earlier
                    // one, so the last matching row wins. A matching system row gives null from
                    // readResourceItem and so clears an earlier match.
                    while (rs.next()) {
                        // Compares the given bytes with the stored file identified by the row's
                        // first column.
                        if (FileUtil.matchesFile(siteId, rs.getLong(1), content)) {
                            resourceItem = readResourceItem(rs, siteId);
                        }
                    }
                    ps.close();
                }
            } else if (content == null) {
                PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("select * from _").append(siteId).append("_file where filename=? and sectionID=?").toString());
                ps.setString(1, filename);
                ps.setLong(2, sectionId);
                rs = ps.executeQuery();
                // Only the first row with this name in the section is used.
                if (rs.next()) {
                    resourceItem = readResourceItem(rs, siteId);
                }
                ps.close();
            } else {
                PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("select * from _").append(siteId).append("_file where filename=? and sectionID=?").toString());
                ps.setString(1, filename);
                ps.setLong(2, sectionId);
                rs = ps.executeQuery();
                // If the first row with the name does not match the content, the result is null;
                // other rows with the same name are not checked.
                if ((rs.next()) && (FileUtil.matchesFile(siteId, rs.getLong(1), content))) {
                    resourceItem = readResourceItem(rs, siteId);
                }
                ps.close();
            }
            // rs stays null when both filename and content are null, since no query ran.
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        return resourceItem;
    }

    /**
     * Lists non-system files of every section of the site; an empty table gives an empty array,
     * never null.
     */
    public ResourceItem[] listAllResources(long siteId) throws DatabaseException {
        Vector items = new Vector();

        Connection connection = null;
        try {
            connection = this.database.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(new StringBuffer().append("select ID,name,filename,").append("type,system,date,size,sectionID ").append("from _").append(siteId).append("_file").toString());
            while (rs.next()) {
                ResourceItem resourceItem = readResourceItem(rs, siteId);
                // readResourceItem returns null for system rows; skipping them here keeps the
                // array free of null entries.
                if (resourceItem != null) {
                    items.add(resourceItem);
                }
            }
            ResourceItem[] result = new ResourceItem[items.size()];
            items.toArray(result);

            rs.close();
            st.close();
            return result;
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
    }

    /**
     * Assigns a new global ID, writes the content, then inserts the file row and its entity row,
     * all while holding the lock.
     */
    public Resource saveResource(Resource resource, long siteId) throws DatabaseException, DuplicateNameException, IOException {
        synchronized (this.lock) {
            // Runs before an ID is assigned, so the excluded ID is whatever the resource carried
            // when it was passed in.
            if (!isFilenameFree(siteId, resource)) {
                throw new DuplicateNameException();
            }
            Connection connection = null;
            try {
                connection = this.database.getConnection();
                int isSystem = 0;
                if (resource.isSystem()) {
                    isSystem = 1;
                }
                // The ID comes from a global generator on this connection, not from the file
                // table, so IDs are unique across tables.
                long id = GlobalIdGenerator.nextId(connection);
                resource.setId(id);
                resource.setSiteId(siteId);
                // Runs after the ID and site ID are set on the resource, so the content is stored
                // under the new identity before the rows exist.
                resource.createContent();

                // Numeric fields are written straight into the SQL text; the three strings go
                // through parameters, so quotes in a name cannot break the statement.
                PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("insert into _").append(siteId).append("_file (ID,").append("name,filename,type,system,size,date,").append("sectionID) values (").append(id).append(",?,?,?,").append(isSystem).append(",").append(resource.getSize()).append(",").append(resource.getDate()).append(",").append(resource.getParentId()).append(")").toString());

                ps.setString(1, resource.getName());
                ps.setString(2, resource.getFilename());
                ps.setString(3, resource.getType());
                ps.executeUpdate();
                ps.close();

                Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

                // Registers the ID in the site's entity table together with the name of the table
                // that holds it; for site 7 the row is (id, '_7_file').
                st.executeUpdate(new StringBuffer().append("insert into _").append(siteId).append("_entity ").append("values (").append(id).append(",'_").append(siteId).append("_file')").toString());
                st.close();
            } catch (Exception ex) {
                Log2.logError(getClass(), ex);
                throw new DatabaseException(ex.toString(), ex);
            } finally {
                this.database.releaseConnection(connection);
            }
        }
        return resource;
    }

    // server packet limit minus 1 KB of headroom
    private long getMaxPacketSize() throws SQLException {
        long r = -1L;
        Connection connection = null;
        try {
            connection = this.database.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("SHOW VARIABLES LIKE 'max_allowed_packet'");
            if (rs.next()) {
                r = rs.getLong("value");
            }
            rs.close();
            st.close();
        } catch (GetConnectionException ex) {
            Log2.logError(getClass(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        return r - 1024L;
    }

    /**
     * Writes new metadata for an existing row picked by the resource's ID, under the same lock as
     * saveResource. It returns true whenever it does not throw.
     */
    public boolean updateResource(Resource resource, long siteId, long sectionId) throws DatabaseException, DuplicateNameException, IOException {
        synchronized (this.lock) {
            if (!isFilenameFree(siteId, resource)) {
                throw new DuplicateNameException();
            }
            Connection connection = null;
            try {
                connection = this.database.getConnection();
                if (resource != null) {
                    resource.setSiteId(siteId);
                    // Writes the content before the row is updated, with the site ID already set
                    // on the resource.
                    resource.updateContent();
                    int isSystem = 0;
                    if (resource.isSystem()) {
                        isSystem = 1;
                    }
                    // The row is found by resource.getId(), and the section is taken from the
                    // resource's parent ID.
                    PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("update _").append(siteId).append("_file set name=?, filename=?,").append("type=?, system=").append(isSystem).append(",date=").append(resource.getDate()).append(",size=").append(resource.getSize()).append(",sectionID=").append(resource.getParentId()).append(" where ID=").append(resource.getId()).toString());

                    ps.setString(1, resource.getName());
                    ps.setString(2, resource.getFilename());
                    ps.setString(3, resource.getType());
                    ps.executeUpdate();
                    ps.close();
                }
            } catch (Exception ex) {
                Log2.logError(getClass(), ex);
                throw new DatabaseException(ex.toString(), ex);
            } finally {
                this.database.releaseConnection(connection);
            }
        }
        return true;
    }

    /**
     * Removes the stored content first and then the file and entity rows; a missing resource skips
     * the content step but still runs both deletes, which then match no row.
     */
    public boolean deleteResource(long resourceId, long siteId) throws DatabaseException {
        Connection connection = null;
        try {
            // getResource takes and releases its own connection, so only one pooled connection is
            // held at a time here.
            Resource resource = getResource(resourceId, siteId);
            if (resource != null) {
                resource.deleteContent();
            }
            connection = this.database.getConnection();
            Statement st = connection.createStatement();
            st.executeUpdate(new StringBuffer().append("delete from _").append(siteId).append("_file where ID=").append(resourceId).toString());

            // The entity row is deleted along with the file row, undoing both inserts made by
            // saveResource.
            st.executeUpdate(new StringBuffer().append("delete from _").append(siteId).append("_entity where ID=").append(resourceId).toString());

            st.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        return true;
    }

    /**
     * Maps one row of the file table to a full Resource for the given site; the size column
     * becomes the content length.
     */
    private Resource readResource(long siteId, ResultSet rs) throws DatabaseException {
        Resource r = new Resource(siteId);
        try {
            r.setId(rs.getLong("ID"));
            r.setName(rs.getString("name"));
            r.setFilename(rs.getString("filename"));
            // Only the value 1 counts as a system file; 0 or any other value gives false.
            r.setSystem(rs.getInt("system") == 1);
            r.setType(rs.getString("type"));
            r.setDate(rs.getLong("date"));
            r.setParentId(rs.getLong("sectionID"));
            r.setContentLenght(rs.getLong("size"));
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        }
        return r;
    }

    // system files are skipped and yield null
    private ResourceItem readResourceItem(ResultSet rs, long siteId) throws DatabaseException {
        ResourceItem item = new ResourceItem();
        new Resource();
        try {
            // The system check runs before any field is read, so a system row costs nothing more
            // than this one column.
            if (rs.getInt("system") == 1) {
                return null;
            }
            item.setId(rs.getLong("ID"));
            item.setName(rs.getString("name"));
            item.setLocation(rs.getString("filename"));
            item.setType(rs.getString("type"));
            item.setSortOrder(rs.getLong("date"));
            item.setRank(rs.getInt("size"));
            item.setFolderId(rs.getLong("sectionID"));
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        }
        return item;
    }

    // turns shell-style wildcards (? and *) into LIKE wildcards; text without wildcards becomes a substring match
    String toSqlLike(String filename) {
        if (!filename.equals("")) {
            boolean wildcard = false;

            if (filename.indexOf("?") != -1) {
                wildcard = true;
                // String.replace swaps every occurrence in one pass, so the loop body runs exactly
                // once.
                while (filename.indexOf("?") != -1) {
                    filename = filename.replace('?', '_');
                }
            }
            if (filename.indexOf("*") != -1) {
                wildcard = true;
                while (filename.indexOf("*") != -1) {
                    filename = filename.replace('*', '%');
                }
            }
            if (!wildcard) {
                filename = new StringBuffer().append("%").append(filename).append("%").toString();
            }
        }
        return filename;
    }

    /**
     * Answers whether the section holds at least one non-system file whose type starts with the
     * given text. A null type gives false without any query; an empty type matches any non-system
     * file.
     */
    public boolean hasResourceOfType(long siteId, long sectionId, String type) throws DatabaseException {
        boolean b = false;
        if (type == null) {
            b = false;
        } else {
            Connection connection = null;
            try {
                connection = this.database.getConnection();
                String sql = new StringBuffer().append("select ID from _").append(siteId).append("_file where ").append("system=0 and").append(" sectionID=").append(sectionId).toString();

                if (!type.equals("")) {
                    sql = new StringBuffer().append(sql).append(" and type like ?").toString();
                }
                // limit 1 stops the query at the first hit, since only existence matters.
                PreparedStatement ps = connection.prepareStatement(new StringBuffer().append(sql).append(" limit 1").toString());
                if (!type.equals("")) {
                    // A trailing % makes this a prefix match: "image" matches "image/png".
                    ps.setString(1, new StringBuffer().append(type).append("%").toString());
                }
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    b = true;
                }
                rs.close();
                ps.close();
            } catch (Exception ex) {
                Log2.logError(getClass(), ex);
                throw new DatabaseException(ex.toString(), ex);
            } finally {
                this.database.releaseConnection(connection);
            }
        }
        return b;
    }

    /**
     * Looks a file up by name within one section, ignoring letter case on both sides. It returns 0
     * when no row matches, and the first row's ID if several match.
     */
    public long findResourceId(long siteId, long sectionId, String filename) throws DatabaseException {
        long resourceId = 0L;
        Connection connection = null;
        try {
            connection = this.database.getConnection();
            PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("SELECT id FROM _").append(siteId).append("_file ").append("WHERE ").append("sectionID = ").append(sectionId).append(" AND ").append("LOWER(filename) = LOWER(?)").toString());
            ps.setString(1, filename);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                resourceId = rs.getLong("id");
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        return resourceId;
    }

    // true when no other file in the same section has this filename
    public boolean isFilenameFree(long siteId, Resource resource) throws DatabaseException {
        boolean b = false;
        Connection connection = null;
        try {
            connection = this.database.getConnection();
            // The section comes from the resource's parent ID; the filename is the only bound
            // parameter.
            PreparedStatement ps = connection.prepareStatement(new StringBuffer().append("SELECT * FROM _").append(siteId).append("_file ").append("WHERE ").append(new StringBuffer().append("sectionId = ").append(resource.getParentId()).append(" AND ").append("filename = ? AND ").append("id <> ").append(resource.getId()).toString()).toString());
            ps.setString(1, resource.getFilename());
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                b = true;
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        return b;
    }

    /**
     * Copies the source file table into dbName with IDs and section IDs shifted by the offset.
     * Errors are only logged, and the method then returns sourceSiteId.
     */
    public long copyResources(String srcName, String dbName, long sourceSiteId, long targetSiteId, long offset) {
        // Starts at sourceSiteId so that a failure before the MAX query returns that value.
        long maxRow = sourceSiteId;
        Connection connection = null;
        try {
            ResourceService.ResourceTable destTable = new ResourceService.ResourceTable(dbName);
            connection = this.database.getConnection();
            Statement st = connection.createStatement();

            // The temporary table name carries the current time in milliseconds, so copies started
            // at different moments do not collide.
            String tempTable = new StringBuffer().append("ft_").append(System.currentTimeMillis()).toString();

            // Copies the source rows into a scratch table, so the section remaps below never touch
            // the source table.
            String sql = new StringBuffer().append("CREATE TEMPORARY TABLE ").append(tempTable).append(" ").append("SELECT * FROM ").append(srcName).append(destTable.suffix()).toString();

            st.executeUpdate(sql);

            // This remap must run before the offset step: that step skips targetSiteId, so the
            // remapped rows keep their new section.
            sql = new StringBuffer().append("UPDATE ").append(tempTable).append(" SET ").append("sectionID").append(" = ").append(targetSiteId).append(" WHERE ").append("sectionID").append(" = ").append(sourceSiteId).toString();

            st.executeUpdate(sql);

            // Section 0 and targetSiteId stay as they are. With offset 1000, section 3 becomes
            // 1003.
            sql = new StringBuffer().append("UPDATE ").append(tempTable).append(" SET ").append("sectionID").append(" = ").append("sectionID").append(" + ").append(offset).append(" WHERE ").append("sectionID").append(" != 0 AND ").append("sectionID").append(" != ").append(targetSiteId).toString();

            st.executeUpdate(sql);

            // Only the eight listed columns are copied, with ID shifted by the offset; with offset
            // 1000, row ID 5 becomes 1005.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(destTable.getTableName()).append(" ").append("SELECT ").append("ID").append(" + ").append(offset).append(" AS ID, ").append("name").append(", ").append("filename").append(", ").append("type").append(", ").append("system").append(", ").append("date").append(", ").append("size").append(", ").append("sectionID").append(" FROM ").append(tempTable).toString();

            st.executeUpdate(sql);

            st.executeUpdate(new StringBuffer().append("DROP TABLE ").append(tempTable).toString());

            // MAX(ID) is taken over the whole destination table, so rows it already held count as
            // well.
            ResultSet rs = st.executeQuery(new StringBuffer().append("SELECT MAX(ID) FROM ").append(destTable.getTableName()).toString());

            // MAX over an empty table gives NULL, which getLong reads as 0, so the result is at
            // least sourceSiteId.
            rs.next();

            maxRow = Math.max(maxRow, rs.getLong(1));

            // File contents are copied only after the table work has succeeded; an exception
            // earlier skips this step.
            FileUtil.copySite(sourceSiteId, targetSiteId, offset);

            st.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        return maxRow;
    }

    /**
     * Returns full Resource objects for the non-system files of one section, in the order the
     * database returns them.
     */
    public Resource[] listSectionResources(long siteId, long sectionId) throws DatabaseException {
        Vector items = new Vector();

        Connection connection = null;
        try {
            connection = this.database.getConnection();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(new StringBuffer().append("select * from _").append(siteId).append("_file ").append("where system=0 and sectionID=").append(sectionId).toString());

            while (rs.next()) {
                // Each Resource is built with site ID 0 instead of the siteId argument.
                Resource script = readResource(0L, rs);
                items.add(script);
            }
            Resource[] result = new Resource[items.size()];
            items.toArray(result);

            rs.close();
            st.close();
            return result;
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
    }

    /**
     * The last argument is a type prefix: "im" becomes LIKE 'im%'. Null gives an
     * empty array, and an empty string gives no type filter.
     */
    public ResourceItem[] getResourceItemsOfType(long siteId, long sectionId, int orderByIndex, int order, String type) throws DatabaseException {
        ResourceItem[] resources = new ResourceItem[0];
        if (type == null) {
            return resources;
        }
        ArrayList r = new ArrayList();
        // system=0 is already in the query, so readResourceItem never returns null for these rows.
        String sql = new StringBuffer().append("SELECT ID, name, filename, type, system, date, size, sectionID FROM _").append(siteId).append("_file WHERE system=0 AND sectionID=").append(sectionId).toString();

        // the type filter belongs to the WHERE clause, before any ORDER BY
        if (!type.equals("")) {
            sql = new StringBuffer().append(sql).append(" and type LIKE ?").toString();
        }
        // order 0 leaves the rows unsorted, 1 sorts ascending, and any other value descending. An
        // orderByIndex outside 0 to 4 adds no ORDER BY.
        if (order != 0) {
            String asc = order == 1 ? "ASC" : "DESC";
            switch (orderByIndex) {
                case 0:
                    // Lowercasing and then comparing bytes gives a case-insensitive order by name,
                    // for example "apple" before "Banana".
                    sql = new StringBuffer().append(sql).append(" ORDER BY BINARY(lower(name)) ").append(asc).toString();
                    break;
                case 1:
                    sql = new StringBuffer().append(sql).append(" ORDER BY BINARY(lower(filename)) ").append(asc).toString();
                    break;
                case 2:
                    sql = new StringBuffer().append(sql).append(" ORDER BY size ").append(asc).toString();
                    break;
                case 3:
                    sql = new StringBuffer().append(sql).append(" ORDER BY type ").append(asc).toString();
                    break;
                case 4:
                    sql = new StringBuffer().append(sql).append(" ORDER BY date ").append(asc).toString();
            }
        }
        Connection connection = null;
        try {
            connection = this.database.getConnection();
            PreparedStatement ps = connection.prepareStatement(sql);
            if (!type.equals("")) {
                // The parameter is bound only when the LIKE clause was added, keeping placeholders
                // and bindings in step.
                ps.setString(1, new StringBuffer().append(type).append("%").toString());
            }
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                r.add(readResourceItem(rs, siteId));
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            this.database.releaseConnection(connection);
        }
        // The zero-length array only supplies the element type; toArray allocates a new array of
        // the right size whenever results exist.
        return (ResourceItem[]) r.toArray(resources);
    }

    /**
     * An empty type turns off the type filter, so this lists every non-system file of the section,
     * ordered as in getResourceItemsOfType.
     */
    public ResourceItem[] getResourceItems(long siteId, long sectionId, int orderByIndex, int order) throws DatabaseException {
        return getResourceItemsOfType(siteId, sectionId, orderByIndex, order, "");
    }
}
