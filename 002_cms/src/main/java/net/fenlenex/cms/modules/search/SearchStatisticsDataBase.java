package net.fenlenex.cms.modules.search;

import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;

/**
 * This class stores statistics of search-engine.
 *
 */
class SearchStatisticsDataBase {

    /* Pool of database's connections */
    private ConnectionPool connectionPool = ConnectionPool.getInstance();
    /* Id of search-database's site */
    private long siteId;
    /* Id of search-database */
    private long moduleId;

    /**
     * The single constructor
     *
     * @param module - search-module
     */
    SearchStatisticsDataBase(Search module) {
        siteId = module.getSiteId();
        moduleId = module.getId();
        /* Init database */
        initDataBase();
    }

    /**
     * Init database in need: create tables
     */
    void initDataBase() {
        /* If module isn't available */
        if (siteId == 0) {
            return;
        }
        Connection connection = null;
        Statement statement = null;
        try {
            connection = connectionPool.getConnection();
            statement = connection.createStatement();
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS `_".concat(Long.toString(siteId)).concat(
                    "_").concat(Long.toString(moduleId)).concat("_search_statistics" +
                    "` (").concat("`id` bigint(20) unsigned PRIMARY KEY auto_increment, ").concat(
                    "`date` bigint(20) unsigned NOT NULL default '0', ").concat(
                    "`word` varchar(255) NOT NULL default '', ").concat("`operation`" +
                    " blob NOT NULL, KEY `date` (`date`)) ENGINE=MyISAM"));
            statement.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        } finally {
            ConnectionPool.closeStatement(statement);
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Add to the database new stat
     *
     * @param statistics - new stat
     * @return Id of new stat
     * @throws DatabaseException if error detect
     */
    long add(SearchStatistics statistics) throws DatabaseException {
        /* Create variable that contains Id of new statistics */
        long id = 0;
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = connectionPool.getConnection();
            statement = connection.prepareStatement("INSERT" +
                    " INTO _".concat(Long.toString(siteId)).concat("_").concat(Long.toString(
                    moduleId)).concat("_search_statistics (date, word, operation)" +
                    " ").concat("VALUES (").concat(Long.toString(System.currentTimeMillis())).concat(
                    ", ?, ?)"), Statement.RETURN_GENERATED_KEYS);
            /* Fill include variables */
            statement.setString(1, statistics.getWord());
            statement.setObject(2, statistics.getOperation());
            statement.executeUpdate();
            ResultSet generatedKeys = statement.getGeneratedKeys();
            if (generatedKeys.next()) {
                id = generatedKeys.getLong(1);
            }
            generatedKeys.close();
            statement.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } finally {
            ConnectionPool.closeStatement(statement);
            connectionPool.releaseConnection(connection);
        }
        /* Return Id of new statistics */
        return id;
    }

    /**
     * Get all statistics that date between startDate and endDate
     *
     * @param startDate - start date of the period
     * @param endDate - end date of the period
     * @return array of search-statistics
     * @throws DatabaseException if error detect
     */
    SearchStatistics[] get(long startDate, long endDate) throws DatabaseException {
        /* Create array that contains search-statistics */
        ArrayList list = new ArrayList();
        Connection connection = null;
        Statement statement = null;
        try {
            connection = connectionPool.getConnection();
            statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT * FROM _".concat(Long.toString(
                    siteId)).concat("_").concat(Long.toString(moduleId)).concat("_search" +
                    "_statistics WHERE date BETWEEN ").concat(Long.toString(startDate)).concat(
                    " AND ").concat(Long.toString(endDate)));
            while (rs.next()) {
                try {
                    list.add(fillSearchStatistics(rs));
                } catch (SQLException e) {
                    Log2.logError(this.getClass(), e);
                }
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            ConnectionPool.closeStatement(statement);
            connectionPool.releaseConnection(connection);
        }
        /* Return array of search-statistics */
        return (SearchStatistics[]) list.toArray(new SearchStatistics[0]);
    }

    /**
     * Fill search-statistics
     *
     * @param results - result set for getting from it values
     */
    private SearchStatistics fillSearchStatistics(ResultSet results) throws SQLException {
        SearchStatistics statistics = new SearchStatistics();
        statistics.setWord(results.getString("word"));
        try {
            // the driver gives the stored operation back as its serialized bytes
            statistics.setOperation((SearchOperation) new ObjectInputStream(
                    results.getBinaryStream("operation")).readObject());
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
        /* Return relevant statistics */
        return statistics;
    }

    /**
     * Delete search-statistics database
     */
    void deleteDataBase() {
        Connection connection = null;
        try {
            connection = connectionPool.getConnection();
            Statement statement = connection.createStatement();
            statement.executeUpdate("DROP TABLE IF EXISTS `_".concat(Long.toString(
                    siteId)).concat("_").concat(Long.toString(moduleId)).concat("_search" +
                    "_statistics`"));
            statement.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Delete all search-statistics's databases
     */
    void deleteAllDataBases() {
        Connection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet rs = dbmd.getTables(null, null, null, new String[]{"TABLE"});
            Statement statement = connection.createStatement();
            String prefix = "_".concat(Long.toString(siteId)).concat("_");
            String postfix = "_search_statistics";
            /* While entries are present */
            while (rs.next()) {
                try {
                    /* Compare name of table with template */
                    String tableName = rs.getString(3);
                    if (tableName.startsWith(prefix) && tableName.endsWith(postfix)) {
                        statement.executeUpdate("DROP TABLE IF EXISTS `".concat(tableName).concat(
                                "`"));
                    }
                } catch (SQLException e) {
                    Log2.logError(this.getClass(), e);
                }
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Delete all of previous search-statistics's database for preset site
     *
     * @param siteId - id of site
     */
    void deleteAllDataBasesForSite(long siteId) {
        Connection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet rs = dbmd.getTables(null, null, null, new String[]{"TABLE"});
            Statement statement = connection.createStatement();
            String prefix = "_".concat(Long.toString(siteId)).concat("_");
            String postfix = "_search_statistics";
            /* While entries are present */
            while (rs.next()) {
                try {
                    /* Compare name of table with template */
                    String tableName = rs.getString(3);
                    if (tableName.startsWith(prefix) && tableName.endsWith(postfix)) {
                        statement.executeUpdate("DROP TABLE IF EXISTS `".concat(tableName).concat(
                                "`"));
                    }
                } catch (SQLException e) {
                    Log2.logError(this.getClass(), e);
                }
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }
}
