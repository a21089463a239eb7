/*
 * Stores and reads per-site visit records. Each visit is one row in a statistics table, and its
 * path, locale and via texts are child rows keyed by statID; every table name starts with "_" plus
 * the numeric siteId. addStatisticsEntry writes the parent row, takes its generated id and fills
 * the three child tables. That id is what updateStopUseTime, addStatisticsPath and
 * deleteStatisticsEntry later take. The read methods filter on the date column, where a start and
 * end that are both 0 mean no date filter, and listStatisticsEntries turns each row into a Visit
 * through readVisit.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.StatisticsService;
import net.fenlenex.cms.base.StringEscaper;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.visitor.VisitorInfo;

/**
 * Stores visitor statistics in the per-site statistics, locale, path and via tables.
 */
public class StatisticsDao implements StatisticsService{

    /**
     * One shared pool instance serves the whole DAO. Each database method borrows a connection
     * from it and hands the connection back in its finally block, even when the method failed.
     */
    private ConnectionPool db = ConnectionPool.getInstance();

    /**
     * The row is not removed; only its stopusetime is overwritten. Use deleteStatisticsEntry to delete a
     * visit together with its child rows.
     */
    public void updateStopUseTime(long id, long stopUseTime, long siteId)
            throws DatabaseException {
        Connection con = null;
        try{
            con = db.getConnection();
            Statement stmt = con.createStatement();
            // siteId and id are longs appended as plain digits, so siteId 3 and id 42 give "update
            // _3_statistics set stopusetime=... where ID=42".
            StringBuffer query = new StringBuffer("update _").append(siteId).
            append("_statistics set stopusetime=").append(stopUseTime)
            .append("  where ID=").append(id);
            // The update count is ignored, so an id with no matching row changes nothing and
            // raises no error.
            stmt.executeUpdate(query.toString());
            stmt.close();
        }catch (Exception e) {
            // Any failure, including a pool error, is logged and then rethrown wrapped, so callers
            // only ever see DatabaseException.
            Log2.logError(getClass(),e);
            throw new DatabaseException(e.toString(),e);
        } finally {
            db.releaseConnection(con);
        }
    }

    /**
     * Returns the distinct remotehost values. With robots true
     * every row counts; with robots false only rows whose robotname is the empty string count.
     */
    public ArrayList listRemoteHosts(long startDate, long endDate,
            long siteId, boolean robots)
            throws DatabaseException {

        // Starts empty, so a table with no matching rows yields an empty list rather than null.
        ArrayList al = new ArrayList(0);
        Connection con = null;
        try {
            con = db.getConnection();
            Statement st = con.createStatement();
            ResultSet rs = null;
            String query = null;

            if(robots) {
                // Only both bounds being 0 drops the date filter. A single zero bound still takes
                // the between branch, so 0 and 5000 select dates 0 through 5000 inclusive.
                if (startDate == 0 && endDate == 0) {
                    query = new StringBuffer(200)
                            .append("select distinct remotehost from _")
                            .append(siteId)
                            .append("_statistics order by date desc").toString();
                } else {
                   query = new StringBuffer(200)
                            .append("select distinct remotehost from _")
                            .append(siteId)
                            .append("_statistics where date between ")
                            .append(startDate)
                            .append(" and ").append(endDate)
                            .toString();
                }
                rs = st.executeQuery(query);
                while (rs.next()) {
                    // This branch reads the column by name; the other branch reads index 1, which
                    // is the same single selected column.
                    al.add(rs.getString("remotehost"));
                }
                rs.close();
                st.close();
                return al;
            }else {
                if (startDate == 0 && endDate == 0) {
                    query = new StringBuffer(200)
                            .append("select distinct remotehost from _")
                            .append(siteId)
                            .append("_statistics where robotname='' ")
                            .append("order by date desc ")
                            .toString();
                } else {
                    query = new StringBuffer(200)
                            .append("select distinct remotehost from _")
                            .append(siteId)
                            .append("_statistics where robotname='' ")
                            .append("and date between ")
                            .append(startDate).append(" and ")
                            .append(endDate).toString();
                }

                rs = st.executeQuery(query);
                while (rs.next()) {
                    al.add(rs.getString(1));
                }
                rs.close();
                st.close();
                return al;
            }

        }  catch (Exception e) {
            Log2.logError(getClass(),e);
            throw new DatabaseException(e.toString(),e);
        } finally {
            db.releaseConnection(con);
        }

    }

    /**
     * Counts statistics rows with a non-null remotehost. It is not distinct, so one host with
     * three visits adds 3. The robots and zero-bounds rules are the same as in
     * listRemoteHosts, and the result is 0 when no row comes back.
     */
    public long getStatisticsTotal(long sTime, long eTime, long siteId, boolean robots)
            throws DatabaseException {

        Connection con = null;
        // Stays 0 if the count query returns no row, which is also the result for an empty table.
        long pathCount = 0;
        try {
            con = db.getConnection();
            Statement st = con.createStatement();
            ResultSet rs = null;
            String query = null;
            if(robots){
                 if (sTime == 0 && eTime == 0) {
                   query = new StringBuffer(200)
                    .append("select count(remotehost) from _")
                    .append(siteId)
                    .append("_statistics").toString();

                } else {
                   query = new StringBuffer(200)
                    .append("select count(remotehost) from _")
                    .append(siteId)
                    .append("_statistics where date between ")
                    .append(sTime).append(" and ")
                    .append(eTime).toString();
                }
                rs = st.executeQuery(query);
                if (rs.next()) {
                    pathCount = rs.getLong(1);
                }
                rs.close();
                st.close();
            }else{
                // Same both-zero rule as the robots branch, with the robotname filter added to
                // both query shapes.
                if (sTime == 0 && eTime == 0) {
                   query = new StringBuffer(200)
                    .append("select  count(remotehost) from _")
                    .append(siteId)
                    .append("_statistics where robotname='' order by date desc ").toString();

                } else {
                   query = new StringBuffer(200)
                    .append("select count(remotehost) from _")
                    .append(siteId)
                    .append("_statistics where robotname='' ")
                    .append("and date between ")
                    .append(sTime).append(" and ")
                    .append(eTime).toString();
                }
                rs = st.executeQuery(query);
                if (rs.next()) {
                    pathCount = rs.getLong(1);
                }

                rs.close();
                st.close();
            }
        } catch (Exception e) {
            Log2.logError(getClass(),e);
            throw new DatabaseException(e.toString(),e);
        } finally {
            db.releaseConnection(con);
        }

        return pathCount;
    }

    /**
     * Counts the different path texts a host has across all its visits by joining statistics rows
     * to path rows on stat.id = path.statId. For example, a host with two visits whose paths are
     * /a,/b and /b gives 2. The host is bound as a parameter, while siteId is appended as a
     * number.
     */
    public int countHostPaths(String remoteHost, long siteId)
            throws DatabaseException {
        Connection con = null;
        try {
            con = db.getConnection();
            PreparedStatement st = con.prepareStatement(new StringBuffer(100)
            .append("SELECT count(distinct text) FROM _")
            .append(siteId).append("_statistics stat,_")
            .append(siteId).append("_path path where remotehost=?")
            .append(" and stat.id=path.statId").toString());
            st.setString(1, remoteHost);
                ResultSet rs = st.executeQuery();
            if(rs.next()){
                int count = rs.getInt(1);
                rs.close();
                st.close();
                return count;
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            Log2.logError(getClass(),e);
            throw new DatabaseException(e.toString(),e);
        } finally {
            db.releaseConnection(con);
        }
        // Reached only when the count query returned no row.
        return 0;
    }

    /**
     * Appends one more path text to an existing visit. statID is expected to be an id returned by
     * addStatisticsEntry; this method does not look up the parent row.
     */
    public void addStatisticsPath(long statID, String text, long siteId)
            throws DatabaseException {
        Connection con = null;
        try {
            con = db.getConnection();
            StringBuffer sb = new StringBuffer(20);
            sb.append("insert into _").append(siteId)
            .append("_path (statID,text) values (?,?)");
            PreparedStatement st = con.prepareStatement(sb.toString());
            st.setLong(1, statID);
            st.setString(2, text);
            st.executeUpdate();
            st.close();
        } catch (Exception e) {
            Log2.logError(getClass(),e);
            throw new DatabaseException(e.toString(),e);
        } finally {
            db.releaseConnection(con);
        }
    }

    /**
     * Writes one visit row and its child texts, then returns the new statistics id that the other
     * methods take as id or statID.
     */
    public long addStatisticsEntry(VisitorInfo entry, long siteId)
            throws DatabaseException {

        Connection con = null;
        long id = 0;
        try{
            con = db.getConnection();
            // The statistics table name comes from StatisticsTable built with the prefix "_" +
            // siteId + "_", for example "_7_" for site 7.
            NameKeeper st = new StatisticsTable(new StringBuffer("_").append(siteId).append("_").toString());
            final String columnId = "id";
            final String columnBrowser = "browser";
            final String columnVersion = "version";
            final String columnOs = "os";
            final String columnRemoteHost = "remotehost";
            final String columnStartUseTime = "startusetime";
            final String columnStopUseTime = "stopusetime";
            final String columnDate = "date";
            final String columnRobotName = "robotname";
            final String columnReferer = "referer";
            StringBuffer sb = new StringBuffer();
            // Setting id to 0 leaves the key to the database, which hands it back through
            // getGeneratedKeys. The two use times and the current time are inlined as numbers, and
            // only the text values go through parameters. Because date is
            // System.currentTimeMillis(), the date bounds given to the list and count methods are
            // epoch milliseconds.
            sb.append("INSERT INTO ").append(st.getTableName()).append(" SET ").
                    append(columnId).append(" = 0, ").
                    append(columnBrowser).append(" = ?, ").
                    append(columnVersion).append(" = ?, ").
                    append(columnOs).append(" = ?, ").
                    append(columnRemoteHost).append(" = ?, ").
                    append(columnStartUseTime).append(" = ").append(entry.getStartTime()).append(", ").
                    append(columnStopUseTime).append(" = ").append(entry.getEndTime()).append(", ").
                    append(columnDate).append(" = ").append(System.currentTimeMillis()).append(", ").
                    append(columnRobotName).append(" = ?, ").
                    append(columnReferer).append(" = ?");
            PreparedStatement stmt = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);

            try {
                stmt.setString(1, entry.getBrowser());
                stmt.setString(2, entry.getVersion());
                stmt.setString(3, entry.getOsName());
                // Parameter positions follow the SET clause: remotehost takes getPlatform,
                // robotname takes getCountry and referer takes getUserAgent. Visit returns those
                // same columns from these getters, so a read-back entry writes each value back to
                // the column it came from.
                stmt.setString(4, entry.getPlatform());
                stmt.setString(5, entry.getCountry());
                stmt.setString(6, entry.getUserAgent());
                stmt.executeUpdate();
                ResultSet rs = stmt.getGeneratedKeys();
                if (rs.next()) {
                    id = rs.getLong(1);
                } else{
                    // This throw happens before any child insert, so no child row is written
                    // without a parent id.
                    throw new Exception("Exception in query - \"SELECT LAST_INSERT_ID()\"");
                }
                rs.close();
                // Locale rows come from getProperties, path rows from getVersions and via rows
                // from getLanguages, each tagged with the new id. A failure in any of them is
                // wrapped below, and no id is returned.
                insertTexts(con, new StringBuffer(40).append("_").append(siteId)
                        .append("_locale").toString(), id, entry.getProperties().iterator());

                insertTexts(con, new StringBuffer(40).append("_").append(siteId)
                        .append("_path").toString(), id, entry.getVersions().iterator());

                insertTexts(con, new StringBuffer(40).append("_").append(siteId)
                        .append("_via").toString(), id, entry.getLanguages().iterator());
            } finally {
                // Closes the insert statement even when a child insert failed; the outer finally
                // then returns the connection.
                stmt.close();
            }
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            db.releaseConnection(con);
        }
        return id;

    }

    /**
     * Inserts one (statID, text) row per iterator element into the named table, reusing a single
     * prepared statement; an empty iterator inserts nothing. Each element is cast to String, so an
     * element of another type stops the loop with a ClassCastException after the earlier rows were
     * written. The caller owns the connection, and only the statement is closed here.
     */
    private void insertTexts(Connection con, String table, long id, Iterator i)
            throws java.sql.SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer(40)
                .append("insert into ").append(table)
                .append(" (statID,text) values (?,?)").toString());
        try {
            while (i.hasNext()) {
                ps.setLong(1, id);
                ps.setString(2, (String) i.next());
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Deletes the visit row first, then its locale, path and via rows by statID, all through one
     * Statement. For an unknown id each delete matches nothing. If one delete throws, the deletes
     * after it are not run.
     */
    public void deleteStatisticsEntry(long id, long siteId) throws DatabaseException {

        Connection con = null;
        try {
            con = db.getConnection();
            Statement st = con.createStatement();
            StringBuffer sb =
                    new StringBuffer("delete from _").
                    append(siteId).
                    append("_statistics where ID=").
                    append(id);
            st.executeUpdate(sb.toString());

            sb =
                    new StringBuffer("delete from _").
                    append(siteId).
                    append("_locale where statID=").
                    append(id);
            st.executeUpdate(sb.toString());

            sb =
                    new StringBuffer("delete from _").
                    append(siteId).
                    append("_path where statID=").
                    append(id);
            st.executeUpdate(sb.toString());

            sb =
                    new StringBuffer("delete from _").
                    append(siteId).
                    append("_via where statID=").
                    append(id);
            st.executeUpdate(sb.toString());

            st.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            db.releaseConnection(con);
        }
    }

    /**
     * Both bounds 0 return every visit; any other pair selects dates between sTime and eTime
     * inclusive. Either way the rows come newest first.
     */
    public VisitorInfo[] listStatisticsEntries(long sTime, long eTime, long siteId) throws DatabaseException {
        ArrayList al = new ArrayList();
        Connection con = null;
        try {
            con = db.getConnection();
            Statement st = con.createStatement();
            ResultSet rs = null;
            if (sTime == 0 && eTime == 0) {
                rs= st.executeQuery(new StringBuffer(200).append("select * from _").append(siteId).append("_statistics order by date desc ").toString());
            }
            else
            {rs= st.executeQuery(new StringBuffer(200).append("select * from _").append(siteId).append("_statistics where date between ").append(sTime).append(" and ").append(eTime).append(" order by date desc ").toString());}

            while (rs.next()) {
                // readVisit takes further pool connections for the child tables while this one is
                // still held, so each row costs three more queries; 50 rows need 150.
                al.add(readVisit(rs, siteId));
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            db.releaseConnection(con);
        }
        // Returns an empty array, not null, when no row matched.
        return (VisitorInfo[])al.toArray(new VisitorInfo[0]);
    }


    /**
     * Returns the via texts of visit id ordered by ID ascending, with null texts turned into empty
     * strings. Only a pool failure is caught here: it is logged and the empty list is returned, so
     * the visit shows no vias. SQL errors propagate to readVisit.
     */
    private ArrayList loadVias(long siteId, long id) throws java.sql.SQLException {
        ArrayList via = new ArrayList();
        Connection con = null;
        try {
            con = db.getConnection();
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(
                    new StringBuffer("SELECT text FROM _")
                    .append(siteId).append("_via WHERE statID=")
                    .append(id).append(" ORDER BY ID ASC").toString());
            while (result.next()) {
                via.add(nullToEmpty(result.getString(1)));
            }
            result.close();
            statement.close();
        } catch (GetConnectionException e) {
            Log2.logError(getClass(), e);
        } finally {
            db.releaseConnection(con);
        }
        return via;
    }

    /**
     * Same pattern as loadVias, for the locale table: a pool failure gives an empty list, and SQL
     * errors propagate.
     */
    private ArrayList loadLocales(long siteId, long id) throws java.sql.SQLException {
        ArrayList al = new ArrayList();
        Connection con = null;
        try {
            con = db.getConnection();
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(
                    new StringBuffer("SELECT text FROM _")
                    .append(siteId).append("_locale WHERE statID=")
                    .append(id).append(" ORDER BY ID ASC").toString());
            while (result.next()) {
                al.add(nullToEmpty(result.getString(1)));
            }
            result.close();
            statement.close();
        } catch (GetConnectionException e) {
            Log2.logError(getClass(), e);
        } finally {
            db.releaseConnection(con);
        }
        return al;
    }

    /**
     * Same pattern as loadVias, for the path table, and its list becomes the one returned by
     * Visit.getVersions.
     */
    private ArrayList loadPaths(long siteId, long id) throws java.sql.SQLException {
        ArrayList al = new ArrayList();
        Connection con = null;
        try {
            con = db.getConnection();
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(
                    new StringBuffer("SELECT text FROM _")
                    .append(siteId).append("_path WHERE statID=")
                    .append(id).append(" ORDER BY ID ASC").toString());
            while (result.next()) {
                al.add(nullToEmpty(result.getString(1)));
            }
            result.close();
            statement.close();
        } catch (GetConnectionException e) {
            Log2.logError(getClass(), e);
        } finally {
            db.releaseConnection(con);
        }
        return al;
    }

    /**
     * Maps the current row of result to a Visit without moving the cursor, so the caller must
     * already have called next(). Text columns pass through nullToEmpty, so the Visit's string
     * getters never return null, and the three child lists replace Visit's default empty lists.
     * Any failure, including one from a child query, becomes a DatabaseException.
     */
    private Visit readVisit(ResultSet result, long siteId) throws DatabaseException {
        Visit entry = null;
        try {
            final String columnId = "ID";
            final String columnBrowser = "browser";
            final String columnVersion = "version";
            final String columnOs = "os";
            final String columnRemoteHost = "remotehost";
            final String columnStartUseTime = "startusetime";
            final String columnStopUseTime = "stopusetime";
            final String columnReferer = "referer";
            final String columnRobotName = "robotname";
            entry = new Visit();
            long id = result.getLong(columnId);
            entry.setBrowser(nullToEmpty(result.getString(columnBrowser)));
            entry.setVersion(nullToEmpty(result.getString(columnVersion)));
            entry.setOs(nullToEmpty(result.getString(columnOs)));
            entry.setRemoteHost(nullToEmpty(result.getString(columnRemoteHost)));
            entry.setStartUseTime(result.getLong(columnStartUseTime));
            entry.setStopUseTime(result.getLong(columnStopUseTime));
            entry.setReferer(nullToEmpty(result.getString(columnReferer)));
            entry.setRobotName(nullToEmpty(result.getString(columnRobotName)));
            entry.setPaths(loadPaths(siteId, id));
            entry.setLocales(loadLocales(siteId, id));
            entry.setVias(loadVias(siteId, id));
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        return entry;
    }

    /**
     * Returns s itself when it is not null, and "" for null.
     */
    public static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Read-side VisitorInfo that readVisit fills from one statistics row and its child lists.
     * Several interface getters return differently named fields: getPlatform gives the remote
     * host, getCountry the robot name, getUserAgent the referer, getProperties the locales,
     * getVersions the paths and getLanguages the vias. This matches the column each getter feeds
     * in addStatisticsEntry.
     */
    private class Visit implements VisitorInfo{

        StatisticsDao owner=null;

        private String referer="";
        private String robotName="";
        private String browser="";
        private String remoteHost="";
        private long startUseTime = 0;
        private long stopUseTime = 0;
        private ArrayList paths = new ArrayList(0);
        private ArrayList vias = new ArrayList(0);
        private ArrayList locales = new ArrayList(0);
        private String version="";
        private String os="";
         private ArrayList tags = new ArrayList(0);

        public String getBrowser() {
            return browser;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Returns the list object itself, so changes made by the caller show up in this Visit.
         */
        public ArrayList getProperties() {
            return locales;
        }

        public String getOsName() {
            return os;
        }

        public ArrayList getVersions() {
            return paths;
        }

        public String getPlatform() {
            return remoteHost;
        }

        public long getStartTime() {
            return startUseTime;
        }

        public long getEndTime() {
            return stopUseTime;
        }

        public ArrayList getLanguages() {
            return vias;
        }

        /**
         * These setters are private, yet StatisticsDao can still call them, because Java gives an
         * outer class access to its inner class's private members.
         */
        private void setBrowser(String s){
                browser=s;
        }

        private void setVersion(String s){
                version=s;
        }

        private void setLocales(ArrayList al){
                locales=al;
        }

        private void setOs(String s){
                os=s;
        }

        private void setPaths(ArrayList al){
                paths=al;
        }

        private void setRemoteHost(String s){
               remoteHost=s;
        }

        private void setStartUseTime(long l){
                startUseTime=l;
        }

        private void setStopUseTime(long l){
                stopUseTime=l;
        }

        private void setVias(ArrayList al){
                vias=al;
        }

        /**
         * Unlike the other setters these two are public, so code holding a Visit can change the
         * values later returned by getUserAgent and getCountry.
         */
        public void setReferer(String s){
            referer=s;
        }

        public void setRobotName(String s){
            robotName=s;
        }

        public String getUserAgent() {
            return referer;
        }

        public String getCountry() {
            return robotName;
        }
    }
}
