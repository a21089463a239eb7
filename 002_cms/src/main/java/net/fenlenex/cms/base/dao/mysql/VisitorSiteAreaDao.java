/*
 * Records, per site, which visitors and which visitor groups may reach a site area (siteAreaId).
 * It uses two tables whose names come from VisitorAccessTable and VisitorGroupAccessTable, built
 * with the prefix _<siteId>_. The public list and set methods only pick a table and id column and
 * pass them to queryIds, queryIdsExcludingSiteArea or insertIds, so the visitor and group paths
 * share the same SQL. createAccessTables must run for a site before its tables are read or
 * written, and copyAccess also needs the target site's tables. Each method releases its pooled
 * connection in finally and rethrows failures as DatabaseException.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.VisitorAccessService;
import net.fenlenex.cms.base.VisitorService;
import net.fenlenex.cms.base.VisitorsGroupService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.LongArrays;

public class VisitorSiteAreaDao implements VisitorAccessService {
  
  /**
   * Returns the visitor ids granted on area dataId; no rows give an empty array.
   */
  public long[] listVisitorAccess(long dataId, long siteId) throws DatabaseException {
    VisitorAccessService.VisitorAccessTable visitorAccessTable = new VisitorAccessService.VisitorAccessTable("_" + siteId + "_");
    return this.queryIds(
        visitorAccessTable.getTableName(),
        "visitorId",
        siteId,
        dataId);
  }

  /**
   * Lists visitors that do not yet have this area; queryIdsExcludingSiteArea shows how its three
   * queries combine.
   */
  public long[] listVisitorsWithoutAccess(long dataId, long siteId) throws DatabaseException {
    VisitorAccessService.VisitorAccessTable visitorAccessTable = new VisitorAccessService.VisitorAccessTable("_" + siteId + "_");
    VisitorService.VisitorTable visitorTable = new VisitorService.VisitorTable("_" + siteId + "_");
    return this.queryIdsExcludingSiteArea(
        visitorAccessTable.getTableName(),
        "visitorId",
        siteId,
        dataId,
        visitorTable.getTableName(),
        "id");
  }

  public long[] listGroupAccess(long dataId, long siteId) throws DatabaseException {
    VisitorAccessService.VisitorGroupAccessTable visitorGroupAccessTable = new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_");
    return this.queryIds(
        visitorGroupAccessTable.getTableName(),
        "visitorGroupId",
        siteId,
        dataId);
  }

  public long[] listGroupsWithoutAccess(long dataId, long siteId) throws DatabaseException {
    VisitorAccessService.VisitorGroupAccessTable visitorGroupAccessTable = new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_");
    VisitorsGroupService.VisitorsGroupTable visitorGroupTable = new VisitorsGroupService.VisitorsGroupTable("_" + siteId + "_");
    return this.queryIdsExcludingSiteArea(
        visitorGroupAccessTable.getTableName(),
        "visitorGroupId",
        siteId,
        dataId,
        visitorGroupTable.getTableName(),
        "id");
  }

  /**
   * Both set methods first clear the area's rows in both access tables through deleteAccess, then
   * write the new ids. Setting visitors therefore also removes the area's group rows, and setting
   * groups removes its visitor rows.
   */
  public void setVisitorAccess(long dataId, long siteId, long[] visitors) throws DatabaseException {
    VisitorAccessService.VisitorAccessTable visitorAccessTable = new VisitorAccessService.VisitorAccessTable("_" + siteId + "_");
    this.insertIds(
        visitorAccessTable.getTableName(),
        "visitorId",
        siteId,
        dataId,
        visitors);
  }

  public void setGroupAccess(long dataId, long siteId, long[] groups) throws DatabaseException {
    VisitorAccessService.VisitorGroupAccessTable visitorGroupAccessTable = new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_");
    this.insertIds(
        visitorGroupAccessTable.getTableName(),
        "visitorGroupId",
        siteId,
        dataId,
        groups);
  }

  /**
   * Takes siteId first and dataId second, the reverse of the other public methods, so callers must
   * keep this order. Removes the area's rows from the group table, then from the visitor table.
   */
  public void deleteAccess(long siteId, long dataId) throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    Connection connection = null;
    try {
      connection = connectionPool.getConnection();
      Statement statement = connection.createStatement();
      statement.execute("DELETE FROM `" + new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_").getTableName() + "` WHERE " + "siteAreaId" + "=" + dataId);
      statement.execute("DELETE FROM `" + new VisitorAccessService.VisitorAccessTable("_" + siteId + "_").getTableName() + "` WHERE " + "siteAreaId" + "=" + dataId);
      statement.close();
    } catch (Exception exception) {
      throw new DatabaseException(exception.getLocalizedMessage(), exception);
    } finally {
      connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Each table's primary key is the (siteAreaId, id) pair, so a pair can appear only once. IF NOT
   * EXISTS lets this run again for a site that already has the tables.
   */
  public void createAccessTables(long siteId) throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    Connection connection = null;

    try {
        connection = connectionPool.getConnection();

        NameKeeper visitorAccessTable = new VisitorAccessService.VisitorAccessTable("_" + siteId + "_");

        Statement statement = connection.createStatement();
        String sqlString = "CREATE TABLE IF NOT EXISTS `" + visitorAccessTable.getTableName() + "` (`" + "siteAreaId" + "` bigint(20) NOT NULL default 0,`" + "visitorId" + "` bigint(20) NOT NULL default 0,PRIMARY KEY(`" + "siteAreaId" + "`, `" + "visitorId" + "`),UNIQUE KEY `index`(`" + "siteAreaId" + "`, `" + "visitorId" + "`))";
        statement.execute(sqlString);

        NameKeeper visitorGroupAccessTable = new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_");
        sqlString = "CREATE TABLE IF NOT EXISTS `" + visitorGroupAccessTable.getTableName() + "` (`" + "siteAreaId" + "` bigint(20) NOT NULL default 0,`" + "visitorGroupId" + "` bigint(20) NOT NULL default 0,PRIMARY KEY(`" + "siteAreaId" + "`, `" + "visitorGroupId" + "`),UNIQUE KEY `index`(`" + "siteAreaId" + "`, `" + "visitorGroupId" + "`))";
        statement.execute(sqlString);
        statement.close();
    } catch (Exception exception) {
        throw new DatabaseException(exception.toString(), exception);
    } finally {
        connectionPool.releaseConnection(connection);
    }
}

  /**
   * Copies every access row of siteId into targetSiteId's tables with INSERT ... SELECT *. Both
   * sites' tables must exist with the same column order. Rows keep the source's area ids, and a
   * pair already in the target fails the statement with a duplicate-key error.
   */
  public void copyAccess(long siteId, long targetSiteId) throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    Connection connection = null;
    try {
      connection = connectionPool.getConnection();
      Statement statement = connection.createStatement();
      statement.execute("INSERT INTO `" + new VisitorAccessService.VisitorGroupAccessTable("_" + targetSiteId + "_").getTableName() + "` " +
          "SELECT * FROM `" + new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_").getTableName() + "`");
      statement.execute("INSERT INTO `" + new VisitorAccessService.VisitorAccessTable("_" + targetSiteId + "_").getTableName() + "` " +
          "SELECT * FROM `" + new VisitorAccessService.VisitorAccessTable("_" + siteId + "_").getTableName() + "`");
      statement.close();
    } catch (Exception exception) {
      throw new DatabaseException(exception.getLocalizedMessage(), exception);
    } finally {
      connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Drops the visitor table, then the group table; IF EXISTS makes this do nothing for a site
   * without them.
   */
  public void dropAccessTables(long siteId) throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();

    Connection connection = null;
    try {
      connection = connectionPool.getConnection();
      Statement statement = connection.createStatement();
      statement.execute("DROP TABLE IF EXISTS " + new VisitorAccessService.VisitorAccessTable("_" + siteId + "_").getTableName());
      statement.execute("DROP TABLE IF EXISTS " + new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_").getTableName());
      statement.close();
    } catch (Exception exception) {
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Returns the given id column for one area, in the order the server returns the rows; no rows
   * give an empty array.
   */
  private long[] queryIds(String tableName, String group_id_, long siteId, long dataId) throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    Connection connection = null;
    List identifiers = new ArrayList();

    try {
      connection = connectionPool.getConnection();
      Statement statement = connection.createStatement();

      String sqlString = "SELECT " + group_id_ + " FROM `" + tableName + "` WHERE " + "siteAreaId" + "=" + dataId;
      ResultSet resultSet = statement.executeQuery(sqlString);

      while (resultSet.next()) {
        long identifier = resultSet.getLong(group_id_);
        identifiers.add(new Long(identifier));
      }

      resultSet.close();
      statement.close();
    } catch (Exception exception) {
      throw new DatabaseException(exception.getLocalizedMessage(), exception);
    } finally {
      connectionPool.releaseConnection(connection);
    }

    return LongArrays.toLongArray(identifiers);
  }

  // Returns the ids from the group table that are either not assigned to any site area
  // or assigned only to site areas other than the given one.
  private long[] queryIdsExcludingSiteArea(String tableName, String group_id_, long siteId, long dataId,
                                           String groupTableName, String fieldId) throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    Connection connection = null;
    List identifiers = new ArrayList();

    try {
      connection = connectionPool.getConnection();
      Statement statement = connection.createStatement();

      // First query: ids already granted on this area, joined into a comma list.
      String sqlString = "SELECT DISTINCT " + group_id_ + " FROM `" + tableName + "` WHERE " + "siteAreaId" + "=" + dataId;
      ResultSet resultSet = statement.executeQuery(sqlString);

      StringBuffer excludedIds = this.joinValues(group_id_, resultSet);

      // Second query: ids granted only on other areas. The NOT IN filter is added only when the
      // first query found ids, because an empty list would make the SQL invalid.
      sqlString = "SELECT DISTINCT " + group_id_ + " FROM `" + tableName + "` WHERE " + "siteAreaId" + "!=" + dataId;

      if (excludedIds.length() > 0) {
        sqlString = sqlString + " AND " + group_id_ + " NOT IN (" + excludedIds.toString() + ")";
      }

      resultSet = statement.executeQuery(sqlString);

      excludedIds = this.joinValues(group_id_, resultSet);

      // Final query: every row of the group table with no access row at all, plus the ids from the
      // second query. Example: visitors 1 to 4 and rows (10,1), (20,1), (20,2). For area 10 the
      // first query gives 1, the second gives 2, and the result is 2, 3 and 4.
      sqlString = "SELECT DISTINCT " + fieldId + " FROM " + groupTableName + " LEFT JOIN " + tableName + " ON " + fieldId + "=" + group_id_ + " WHERE " + group_id_ + " IS NULL";

      if (excludedIds.length() > 0) {
        sqlString = sqlString + " OR " + fieldId + " IN (" + excludedIds.toString() + ")";
      }

      resultSet = statement.executeQuery(sqlString);

      while (resultSet.next()) {
        long identifier = resultSet.getLong(fieldId);
        identifiers.add(new Long(identifier));
      }

      resultSet.close();
      statement.close();
    } catch (Exception exception) {
      throw new DatabaseException(exception.getLocalizedMessage(), exception);
    } finally {
      connectionPool.releaseConnection(connection);
    }

    return LongArrays.toLongArray(identifiers);
  }

  /**
   * Joins one column of all remaining rows with ", ". No rows give an empty buffer, which callers
   * check before building an IN list.
   */
  private StringBuffer joinValues(String group_id_, ResultSet resultSet) throws SQLException {
    StringBuffer excludedIds = new StringBuffer();

    if (resultSet.next()) {
      excludedIds.append(resultSet.getString(group_id_));
      while (resultSet.next()) {
        excludedIds.append(", ");
        excludedIds.append(resultSet.getString(group_id_));
      }
    }
    return excludedIds;
  }

  /**
   * Runs one REPLACE per id; because of the primary key, a repeated id overwrites its own row
   * instead of failing. An empty array leaves the area with no rows after the deletion.
   */
  private void insertIds(String tableName, String group_id_, long siteId, long dataId, long[] ids)
      throws DatabaseException {
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    Connection connection = null;
    try {
      connection = connectionPool.getConnection();
      Statement statement = connection.createStatement();
      // deleteAccess takes a second pooled connection while this one is still held.
      deleteAccess(siteId, dataId);
      for (int i = 0; i < ids.length; i++) {
        statement.execute("REPLACE `" + tableName + "` SET " + "siteAreaId" + "=" + dataId + "," + group_id_ + "=" + ids[i]);
      }
      statement.close();
    } catch (Exception exception) {
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      connectionPool.releaseConnection(connection);
    }
  }
}
