/*
 * Stores and looks up CMS data in MySQL. It resolves an id to a typed entity, builds a slash path
 * for an item, lists sections and pages, keeps per-site link rows and a key/value word index, and
 * hands site creation to SiteDao. Per-site tables take the prefix _<siteId>_, so each query puts
 * the site id into the table name. Methods that query borrow a connection from the shared
 * ConnectionPool and return it in a finally block. They log failures through Log2 and rethrow them
 * as DatabaseException. getEntity is the lookup that getDataDescription builds on, and
 * readReference rebuilds the rows that updateEntityLinks writes.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.DataService;
import net.fenlenex.cms.base.ModuleService;
import net.fenlenex.cms.base.StringEscaper;
import net.fenlenex.cms.base.UserManager;
import net.fenlenex.cms.base.cache.ModuleCache;
import net.fenlenex.cms.base.dao.mysql.SiteDao;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.WordExtractor;

public class EntityDao implements DataService {
  /**
   * Shared singleton pool. Each querying method takes one connection and releases it in its
   * finally block, which also covers the early return in getEntity.
   */
  private ConnectionPool connectionPool = ConnectionPool.getInstance();
  /**
   * These typed stores are where getEntity sends an id once it has found the id's table;
   * sectionDao and pageDao also serve listData and getDataDescription.
   */
  SectionDao sectionDao = new SectionDao();
  PageDao pageDao = new PageDao();
  MySqlUserRepository userDao = new MySqlUserRepository();
  GroupRepository groupDao = new GroupRepository();
  ContentVersionStore xmlDao = new ContentVersionStore();
  TemplateDao templateDao = new TemplateDao();
  ContentStorage contentDao = new ContentStorage();
  ResourceStore fileDao = new ResourceStore();
  SiteDao siteDao = new SiteDao();
  ModuleService indexDao = new ModuleCache(new ModuleStore());

  /**
   * Resolves an id in a fixed order: the users table, then the site table, then the site's
   * _<siteId>_entity table, whose table_name column says which store loads it. A match in an
   * earlier table wins, even if the id also exists later. Returns null in three cases: siteId is
   * zero or negative and neither global table matched, the entity table has no row, or the type is
   * none of the listed ones.
   */
  public Entity getEntity(long dataId, long siteId) throws DatabaseException {
    Entity entity = null;
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery("select * from users where ID=" + dataId);
      if (resultSet.next()) {
        entity = this.userDao.getUser(dataId);
      } else {
        // Running a new query on the same Statement closes the previous ResultSet, as JDBC
        // requires, so only the newest result is open.
        resultSet = statement.executeQuery("select * from site where ID=" + dataId);
        if (resultSet.next()) {
          entity = this.siteDao.getSite(dataId);
        } else {
          // Without a positive site id there is no per-site table to ask; the finally block still
          // returns the connection to the pool.
          if (siteId <= 0L){
            resultSet.close();
            statement.close();
            return null;
          }
          resultSet = statement.executeQuery("select table_name from _" + siteId + "_entity where ID=" + dataId);
          if (resultSet.next()) {
            // Example: siteId 7 and table_name "_7_section" drop the three-character prefix "_7_"
            // and leave "section".
            String tableName = resultSet.getString("table_name");
            resultSet.close();
            // the entity table name carries the site prefix "_<siteId>_" followed by the entity type
            String type = tableName.substring(new String("_" + siteId + "_").length());
            // Types map to the methods exactly as written: "xml" goes to getXmlPart and "xsl" to
            // getDocument.
            if (type.equals("page")) {
              entity = this.pageDao.getPage(dataId, siteId);
            } else if (type.equals("section")) {
              entity = this.sectionDao.getSection(dataId, siteId);
            } else if (type.equals("group_of_user")) {
              entity = this.groupDao.getGroup(dataId, siteId);
            } else if (type.equals("xml")) {
              entity = this.xmlDao.getXmlPart(dataId, siteId);
            } else if (type.equals("xsl")) {
              entity = this.xmlDao.getDocument(dataId, siteId);
            } else if (type.equals("template")) {
              entity = this.templateDao.getTemplate(dataId, siteId);
            } else if (type.equals("content")) {
              entity = this.contentDao.getContent(dataId, siteId);
            } else if (type.equals("file")) {
              entity = this.fileDao.getResource(dataId, siteId);
            }
          }
        }
      }
      resultSet.close();
      statement.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
    return entity;
  }

  /**
   * Returns the children of dataId: all sections first, then all pages, each in the order its
   * store gives them. With both flags false the result is an empty array.
   */
  public Data[] listData(long dataId, long siteId, boolean sections, boolean pages, boolean others) throws DatabaseException {
    try {
      List dataList = new ArrayList();
      if (sections) {
        dataList.addAll(Arrays.asList(this.sectionDao.listSections(dataId, siteId)));
      }
      if (pages) {
        dataList.addAll(Arrays.asList(this.pageDao.listPagesBySection(dataId, siteId)));
      }
      return (Data[])dataList.toArray(new Data[0]);
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    }
  }

  /**
   * Builds a path from the item up to the site. Example: siteId 5, section "about" (id 12, parent
   * 5) and page "team" (parent 12) give "/about/team".
   */
  public String getDataDescription(long dataId, long siteId) throws DatabaseException {
    String description = "";
    Data data = (Data)this.getEntity(dataId, siteId);
    if (data != null) {
      long parentId = data.getParentId();
      description = data.getName();
      // For the site itself the description is just its name, with no leading slash.
      if (siteId != dataId) {
        // Climbs through parent sections until it reaches the site id. If any ancestor is not
        // found as a section, the whole result becomes an empty string.
        while (parentId != siteId) {
          Entity parent = this.sectionDao.getSection(parentId, siteId);
          if (parent == null) {
            return "";
          }
          description = parent.getName() + "/" + description;
          parentId = parent.getParentId();
        }
        description = "/" + description;
      }
    }
    return description;
  }

  /**
   * Replaces dataId's whole set of rows in _<tableId>_references: delete first, then one insert
   * per link, so an empty array clears them.
   */
  public boolean updateEntityLinks(long dataId, Link[] links, long siteId, long tableId) throws DatabaseException {
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      statement.executeUpdate("delete from _" + tableId + "_references where dataID=" + dataId);
      statement.close();
      // The eight placeholders are filled by position, so the table's columns must be dataID, then
      // the six numeric link fields, then the URL. This matches the names readReference reads
      // back.
      PreparedStatement insert = connection.prepareStatement("insert into _" + tableId + "_references values(?,?,?,?,?,?,?,?)");
      for (int i = 0; i < links.length; ++i) {
        insert.setLong(1, dataId);
        insert.setLong(2, links[i].getOrder());
        insert.setLong(3, links[i].getLevel());
        insert.setLong(4, links[i].getCount());
        insert.setLong(5, links[i].getSize());
        insert.setLong(6, links[i].getPriority());
        insert.setLong(7, links[i].getTimestamp());
        insert.setString(8, links[i].getUrl());
        insert.executeUpdate();
      }
      insert.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
    // Every success returns true; failures show up only as DatabaseException.
    return true;
  }

  /**
   * Reads every reference row for dataId through readReference. No rows give a zero-length array,
   * not null.
   */
  public Link[] getEntityLinks(long dataId, long siteId) throws DatabaseException {
    Vector newList = new Vector();
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery("select * from _" + siteId + "_references where dataID=" + dataId);
      while (resultSet.next()) {
        newList.add(this.readReference(resultSet, siteId));
      }
      resultSet.close();
      statement.close();
      Link[] referens = new Link[newList.size()];
      newList.toArray(referens);
      return referens;
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Returns the stored date for dataId from _<siteId>_references_date, or 0 when there is no row.
   * If several rows match, only the first is read.
   */
  public long getReferencesDate(long dataId, long siteId) throws DatabaseException {
    long count = 0L;
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery("select date from _" + siteId + "_references_date where dataID=" + dataId);
      if (resultSet.next()) {
        count = resultSet.getLong("date");
      }
      resultSet.close();
      statement.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
    return count;
  }

  /**
   * Column-to-field pairing: start→order, end→level, start2→count, end2→size, urlStart→priority,
   * urlEnd→timestamp. Keep it in step with the insert order in updateEntityLinks.
   */
  private Link readReference(ResultSet rs, long siteID) throws DatabaseException {
    try {
      Link reference = new Link();
      reference.setOrder(rs.getLong("start"));
      reference.setLevel(rs.getLong("end"));
      reference.setCount(rs.getLong("start2"));
      reference.setSize(rs.getLong("end2"));
      reference.setPriority(rs.getLong("urlStart"));
      reference.setTimestamp(rs.getLong("urlEnd"));
      reference.setUrl(rs.getString("URL"));
      return reference;
    } catch (Exception exception) {
      // This wraps the error without logging it; getEntityLinks logs it when the exception reaches
      // its catch.
      throw new DatabaseException(exception.toString(), exception);
    }
  }

  /**
   * Writes every key/value pair of the map as rows of _<siteId>_indexes; each key maps to a
   * TreeSet of strings. Rows go out in multi-row INSERT statements, not one statement per row as
   * in saveWordIds. An empty map runs nothing, and existing rows are not deleted first.
   */
  public void persistIndex(Hashtable propertyValues, long siteId) throws DatabaseException {
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement cursor = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      Enumeration keys = propertyValues.keys();
      if (keys.hasMoreElements()) {
        Iterator values;
        StringBuffer buffer = new StringBuffer();
        String key = (String)keys.nextElement();
        String name = "";
        TreeSet list = (TreeSet)propertyValues.get(key);
        values = list.iterator();
        if (values.hasNext()) {
          name = (String)values.next();
        }
        buffer.append("insert  into _" + siteId + "_indexes (key_string, value) values ('" + StringEscaper.escape(key) + "','" + StringEscaper.escape(name) + "')");
        while (values.hasNext()) {
          name = (String)values.next();
          buffer.append(",('" + StringEscaper.escape(key) + "','" + StringEscaper.escape(name) + "')");
        }
        // The size check runs before a key is added, so all values of one key land in the same
        // statement. A statement can therefore pass 524288 characters by one key's rows. Example:
        // at 530000 characters the current statement is sent and a new INSERT starts with this
        // key.
        while (keys.hasMoreElements()) {
          key = (String)keys.nextElement();
          list = (TreeSet)propertyValues.get(key);
          // keep extending the multi-row insert until it reaches 512 KB, then flush it and start a new one
          if (buffer.toString().length() < 524288) {
            values = list.iterator();
            while (values.hasNext()) {
              name = (String)values.next();
              buffer.append(",('" + StringEscaper.escape(key) + "','" + StringEscaper.escape(name) + "')");
            }
            continue;
          }
          cursor.executeUpdate(buffer.toString());
          name = "";
          values = list.iterator();
          if (values.hasNext()) {
            name = (String)values.next();
          }
          buffer = new StringBuffer("insert into _" + siteId + "_indexes (key_string, value) values ('" + StringEscaper.escape(key) + "','" + StringEscaper.escape(name) + "')");
          while (values.hasNext()) {
            name = (String)values.next();
            buffer.append(",('" + StringEscaper.escape(key) + "','" + StringEscaper.escape(name) + "')");
          }
        }
        // Sends the statement still being built, so the last batch is written too.
        cursor.executeUpdate(buffer.toString());
      }
      cursor.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Returns the values stored under key, sorted and without duplicates because of the TreeSet. An
   * unknown key gives an empty set.
   */
  public TreeSet findWordIds(String key, long siteId) throws DatabaseException {
    TreeSet nameSet = new TreeSet();
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement cursor = connection.createStatement();
      ResultSet currentRow = cursor.executeQuery("select value from _" + siteId + "_indexes where key_string='" + StringEscaper.escape(key) + "'");
      while (currentRow.next()) {
        nameSet.add(currentRow.getString("value"));
      }
      currentRow.close();
      cursor.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
    return nameSet;
  }

  /**
   * Deletes every index row whose value equals dataId, under any key, so the item drops out of all
   * words at once.
   */
  public void removeEntries(String dataId, long siteId) throws DatabaseException {
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement cursor = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      cursor.executeUpdate("delete from _" + siteId + "_indexes where value='" + StringEscaper.escape(dataId) + "'");
      cursor.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Replaces the rows of one key. Existing rows are deleted only when at least one exists, then
   * one INSERT runs per name. An empty set leaves the key with no rows.
   */
  public void saveWordIds(String key, TreeSet nameSet, long siteId) throws DatabaseException {
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement cursor = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      String name = null;
      Iterator iterator = nameSet.iterator();
      ResultSet currentRow = cursor.executeQuery("select * from _" + siteId + "_indexes where key_string='" + StringEscaper.escape(key) + "'");
      if (currentRow.next()) {
        cursor.executeUpdate("delete from _" + siteId + "_indexes where key_string='" + StringEscaper.escape(key) + "'");
      }
      currentRow.close();
      while (iterator.hasNext()) {
        name = (String)iterator.next();
        cursor.executeUpdate("insert into _" + siteId + "_indexes (key_string, value) values ('" + StringEscaper.escape(key) + "','" + StringEscaper.escape(name) + "')");
      }
      cursor.close();
    } catch (Exception exception) {
        Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Reads a window of index rows with MySQL LIMIT offset,count: minimum 100 and maximum 150 read
   * 50 rows after the first 100. Each row's value becomes the set WordExtractor.wordSet returns
   * and is stored under its key. A key seen twice in the window keeps only its last row's set,
   * because Hashtable.put replaces.
   */
  public Hashtable getIndexEntries(long minimum, long maximum, long siteId) throws DatabaseException {
    Hashtable nameValues = new Hashtable();
    Connection connection = null;
    try {
      connection = this.connectionPool.getConnection();
      Statement cursor = connection.createStatement();
      TreeSet list = null;
      ResultSet dataTable = cursor.executeQuery("select * from _" + siteId + "_indexes limit " + minimum + "," + (maximum - minimum));
      while (dataTable.next()) {
        list = WordExtractor.wordSet(dataTable.getString("value"));
        nameValues.put(dataTable.getString("key_string"), list);
      }
      dataTable.close();
      cursor.close();
      return nameValues;
    } catch (Exception exception) {
      Log2.logError(this.getClass(), exception);
      throw new DatabaseException(exception.toString(), exception);
      
    } finally {
      this.connectionPool.releaseConnection(connection);
    }
  }

  /**
   * Delegates to siteDao, a SiteDao.
   */
  public long createSiteFromTemplate(long sourceSiteId, String name, String url, UserManager userManager, User admin, User[] siteUsers, StringBuffer offset) throws DatabaseException {
    return this.siteDao.createSite(sourceSiteId, name, url, userManager, admin, siteUsers, offset);
  }
}
