/*
 * Stores two kinds of records in per-site MySQL tables, each named from the site id: documents
 * held as Limits objects in the xsl table, and XML versions held as XMLPart objects in the xml
 * table. A save first takes a new id from GlobalIdGenerator, records that id in the site's entity
 * table with the owning table's name, and then inserts the row. An update overwrites the row and
 * then appends a copy of the new values, with the current time and the acting user, to the
 * matching backup table. Reads turn rows back into objects through readTemplate and readPart, and
 * createXml copies both tables with shifted ids. Each method borrows a connection from the pool
 * and returns it in a finally block.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import net.fenlenex.cms.base.ContentService;
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.XmlService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.util.Log2;

// -----------------------------------------------------------------------
// ContentVersionStore: Provides  mysql support for the XmlService
// -----------------------------------------------------------------------
public class ContentVersionStore implements XmlService
{
  /**
   * Connection pool from which each method borrows one connection and to which it returns that
   * connection in its finally block; it is set once in the constructor.
   */
  private ConnectionPool pool;
  
// -----------------------------------------------------------------------
// ContentVersionStore: constructor. Defines the connection pool
// -----------------------------------------------------------------------
  public ContentVersionStore()
  {
    // The pool comes from ConnectionPool.getInstance() rather than a parameter, so a store needs
    // no setup after construction.
    pool = ConnectionPool.getInstance();
  }

// -----------------------------------------------------------------------
// saveDocument: stores document properties to the database
// -----------------------------------------------------------------------
  public Limits saveDocument(Limits document, long site_id)
                throws DatabaseException
  {
    // Starts as null so the finally block can always call releaseConnection, even when
    // getConnection itself throws.
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      Statement s = conn.createStatement();
      // first creates an entity record
      long id = GlobalIdGenerator.nextId(conn);
      // The id is set on the caller's object before any insert, so the returned document carries
      // the id that the rows are keyed by.
      document.setId(id);
      // Registers the id in the entity table with the name of the table that holds the row; for
      // site 7 this inserts (id, '_7_xsl'). deleteDocument removes this row again.
      s.executeUpdate("insert into _" + site_id + "_entity values (" + 
                         id + ",'_" + site_id + "_xsl')");
      s.close();
      PreparedStatement ps;
      // etc., just a usual insertion
      int status = 0;
      // The enabled flag is stored as 1 or 0 in the draft column, and readTemplate turns it back
      // with draft == 1.
      if(document.isEnabled()) status = 1;

      // Column pairing: contentID takes getMaxCount, dataID takes getMinSize, xmlID takes
      // getWarnSize and last_modified takes getMaxSize. Numbers are joined into the SQL text,
      // while the four placeholders are bound in column order: language, authorId, notes, draft.
      ps = conn.prepareStatement(
        "insert into _" + site_id + "_xsl (" +
        "ID, contentID, dataID, xmlID, language, authorId, notes, draft, " +
        "last_modified)" +
        "values (" + id + "," + document.getMaxCount() +
        "," + document.getMinSize() + "," +
          document.getWarnSize() + "," +
        "?,?,?,?," + document.getMaxSize() + ")");
      ps.setString(1, document.getLanguage());
      ps.setLong(2, document.getAuthorId());
      ps.setString(3, document.getMessage());
      ps.setInt(4, status);
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      // Logs the failure before wrapping it, so callers receive a DatabaseException that carries
      // the original cause.
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    // Returns the same instance it was given, now holding the generated id.
    return document;
  }

// -----------------------------------------------------------------------
// updateDocument: same for an update of document properties
// -----------------------------------------------------------------------
  public boolean updateDocument(Limits document, long sid, long user_id)
                       throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      PreparedStatement ps;
      int status = 0;
      if(document.isEnabled()) status = 1;
      // Matches the row by document.getId() and writes the same property-to-column pairing that
      // saveDocument uses, so a document read by readTemplate and saved back keeps its values.
      ps = conn.prepareStatement(
        "update _" + sid + "_xsl set last_modified=" + document.getMaxSize() +
        "," + "contentID=" + document.getMaxCount() + ",dataID=" +
        document.getMinSize()+ ",xmlID=" + document.getWarnSize() +
        ",language=?," + "authorId=?,notes=?,draft=? " + "where ID=" +
        document.getId());
      // Placeholders are bound in the order they appear in the SET clause: language, authorId,
      // notes, draft.
      ps.setString(1, document.getLanguage());
      ps.setLong(2, document.getAuthorId());
      ps.setString(3, document.getMessage());
      ps.setInt(4, status);
      ps.executeUpdate();
      ps.close();
      // After the update, the new values are also appended to the backup table. The backup table
      // takes date_of_backup, set to the current time in milliseconds from new Date().getTime(),
      // and user_id in place of last_modified.
      ps = conn.prepareStatement(
        "insert into _" + sid + "_xsl_backup " +
        "(ID, contentID, dataID, xmlID, language, authorId, notes, draft, " +
        " date_of_backup,userID) values (" + document.getId() + "," +
        document.getMaxCount() + "," + document.getMinSize()+
        "," + document.getWarnSize() + "," +
        "?,?,?,?," + new Date().getTime() + "," + user_id + ")");
      ps.setString(1, document.getLanguage());
      ps.setLong(2, document.getAuthorId());
      ps.setString(3, document.getMessage());
      ps.setInt(4, status);
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    // Any failure throws, so a call that returns always returns true.
    return true;
  }

// -----------------------------------------------------------------------
// deleteDocument: deletes an xsl document together with the xml documents
//      of the pages that use its template
// -----------------------------------------------------------------------

//--- a draft version of xml document

  public boolean deleteDocument(long id, long site_id)
                       throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      Statement s = conn.createStatement();
      // Reads the document's language, its content id and its data id. If no row matches, language
      // stays empty and both ids stay 0, and the later queries run with those defaults.
      ResultSet rs = s.executeQuery(
        "select language, contentID,dataID from _" + site_id +
        "_xsl where ID=" + id);
      String language = "";
      long pageId = 0;
      long dataId = 0;
      if (rs.next())
      {
        language = rs.getString("language");
        pageId = rs.getLong("contentID");
        dataId = rs.getLong("dataID");
        // Evicts the cached entity for the data id as soon as it is known, before any rows are
        // deleted.
        EntityCache.removeEntity(dataId);
      }
// deleting the xml version of the template
      ResultSet dataRs = s.executeQuery(
        "select ID from _" + site_id + "_page " + "where templateID=" +
        dataId);
      // Visits each page whose templateID equals the document's dataID. For each page, it deletes
      // every xml row whose dataID is that page id and whose language matches the deleted
      // document's language.
      while (dataRs.next())
      {
        long dataPageId = dataRs.getLong("ID");
        EntityCache.removeEntity(dataPageId);
        // The inner query and the deletes use their own statements, because running another query
        // on s would close dataRs while it is still being read.
        PreparedStatement ds = conn.prepareStatement(
          "select ID from _" + site_id + "_xml " + "where dataID="
            + dataPageId + " and language=?");
        ds.setString(1, language);
        ResultSet dataPageRs = ds.executeQuery();
        while (dataPageRs.next())
        {
          Statement s1 = conn.createStatement();
          long xmlID = dataPageRs.getLong("ID");
          // Each deleted xml row is also evicted from EntityCache, so later reads do not return it
          // from the cache.
          EntityCache.removeEntity(xmlID);
          s1.executeUpdate(
            "delete from _" + site_id + "_xml " + "where ID=" +
              xmlID);
          s1.close();
        }
        dataPageRs.close();
        ds.close();
      }
      dataRs.close();
      // Runs only after dataRs is closed, so s can be reused. It removes the xsl row, then its
      // entity record, then the content row named by contentID, and finally evicts that content id
      // from the cache.
      s.executeUpdate("delete from _" + site_id + "_xsl where ID=" + id);
      s.executeUpdate("delete from _" + site_id + "_entity where ID=" + id);
      s.executeUpdate("delete from _" + site_id + "_content where ID=" + pageId);
      EntityCache.removeEntity(pageId);
      s.close();
      // Any failure throws, so a call that returns always returns true.
      return true;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
  }

  /**
   * Loads one document by its ID through readTemplate, and returns null when no row has that ID.
   */
  public Limits getDocument(long id, long site_id)
                            throws DatabaseException
  {
    Limits tpl = null;
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      Statement s = conn.createStatement();
      ResultSet rs = s.executeQuery("select * from _" + site_id + "_xsl where ID=" + id);
      if (rs.next())
      {
        tpl = readTemplate(rs, site_id);
      }
      rs.close();
      s.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    return tpl;
  }

  /**
   * Looks up a document by its dataID and language, with the language bound as a parameter. Only
   * the first matching row is read, and null is returned when none matches.
   */
  public Limits getLimitsRealization(long id, String language, long site_id)
                               throws DatabaseException
  {
    Limits tpl = null;
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      PreparedStatement s = conn.prepareStatement(
        "select * from _" + site_id + "_xsl where dataID=" + id +
        " and language=?");
      s.setString(1, language);
      ResultSet rs = s.executeQuery();
      if (rs.next())
      {
        tpl = readTemplate(rs, site_id);
      }
      rs.close();
      s.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    return tpl;
  }

//----- implementation of XML versions storage
  public XMLPart saveXmlPart(XMLPart part, long site_id)
                throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      Statement s = conn.createStatement();
      // Same pattern as saveDocument: a new global id is set on the part and registered in the
      // entity table under the site's xml table name, for example '_7_xml' for site 7.
      long id = GlobalIdGenerator.nextId(conn);
      part.setId(id);
      s.executeUpdate(
        "insert into _" + site_id + "_entity values (" + id +
        ",'_" + site_id + "_xml')");
      s.close();
      PreparedStatement ps;
      int status = 0;
      // The boolean status is stored as 1 or 0, and readPart treats only 1 as true.
      if(part.getStatus()) status = 1;
      // Numeric fields, including state and shadowPageId, are joined into the SQL text. The
      // placeholders take language, summary, title and realname, in that order, with realname
      // filled from getName().
      ps = conn.prepareStatement(
        "insert into _" + site_id + "_xml ( " +
        "ID, contentID, dataID, language, last_modified, authorID," +
        "begin_date, end_date, status, summary, title, realname, state, shadowPageId)" +
        "values (" + id + "," + part.getContentID() + "," + part.getDataID()
          + ",?," + part.getLastModified() + "," + part.getAuthorId()
          + "," + part.getBegin_date() + "," + part.getEnd_date() + ","
          + status + ",?,?,?," + part.getState() + ","
          + part.getShadowPageId() + ")");
      ps.setString(1, part.getLanguage());
      ps.setString(2, part.getSummary());
      ps.setString(3, part.getTitle());
      ps.setString(4, part.getName());
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    return part;
  }

  public boolean updateXmlPart(XMLPart part, long sid, long user_id)
                               throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      PreparedStatement ps;
      int status = 0;
      if(part.getStatus()) status = 1;
      // The row is matched by the part's id, and the columns use the same pairing as in
      // saveXmlPart.
      ps = conn.prepareStatement(
        "UPDATE _" + sid + "_xml SET last_modified=" +
        part.getLastModified() + "," + "contentID=" + part.getContentID() +
        ",dataID=" + part.getDataID() + ",language=?," +
        "authorID=" + part.getAuthorId() + ",begin_date=" +
        part.getBegin_date() + "," + "end_date=" + part.getEnd_date()
        + ",status=" + status + ",summary=?, title=?, realname=?, " +
        "state=" + part.getState() + ", shadowPageId=" +
        part.getShadowPageId() + " where ID=" + part.getId());
      ps.setString(1, part.getLanguage());
      ps.setString(2, part.getSummary());
      ps.setString(3, part.getTitle());
      ps.setString(4, part.getName());
      ps.executeUpdate();
      ps.close();
      // The backup row copies the new values and adds date_of_backup, set to the current time in
      // milliseconds, and userID. Its column list has no realname, so only three parameters are
      // bound here: language, summary, title.
      ps = conn.prepareStatement(
        "insert into _" + sid + "_xml_backup ( ID,contentID,dataID,language,last_modified,authorID," +
        "begin_date,end_date,status,summary,title,state,date_of_backup,userID, shadowPageId)  "
          + "values (" + part.getId() + "," + part.getContentID() +
        "," + part.getDataID() + ",?," + part.getLastModified() +
        "," + part.getAuthorId() + "," + part.getBegin_date() + "," +
        part.getEnd_date() + "," + status + ",?,?," + part.getState() +
        "," + new Date().getTime() + "," + user_id + "," +
        part.getShadowPageId() + ")");
      ps.setString(1, part.getLanguage());
      ps.setString(2, part.getSummary());
      ps.setString(3, part.getTitle());
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    // Any failure throws, so a call that returns always returns true.
    return true;
  }

// -----------------------------------------------------------------------
// deleteXmlPart: deletes an xml document and its entity record
// -----------------------------------------------------------------------
  public boolean deleteXmlPart(long id, long site_id)
                             throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      Statement s = conn.createStatement();
      // Removes the xml row and then its entity record with the same id; other rows that refer to
      // this id are not touched here.
      s.executeUpdate("delete from _" + site_id + "_xml where ID=" +id);
      s.executeUpdate("delete from _" + site_id + "_entity where ID=" +id);
      s.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    return true;
  }


//--- loading XML versions ---

  public XMLPart getXmlPart(long id, long site_id) throws DatabaseException
  {
    // Stays null when no row has the given ID, and that null is what the caller receives.
    XMLPart data = null;
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      Statement s = conn.createStatement();
      ResultSet rs = s.executeQuery(
        "select * from _" + site_id + "_xml where ID=" + id);
      if (rs.next())
      {
        // Only the first row is read; ID is expected to be unique within the table.
        data = readPart(rs, site_id);
      }
      rs.close();
      s.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    return data;
  }

  /**
   * Finds the version stored for a given dataID in one language. Only the first matching row is
   * used, and null is returned when none matches.
   */
  public XMLPart getXmlPartRealization(long dataId, String language, long site_id)
                                   throws DatabaseException
  {
    XMLPart data = null;
    Connection conn = null;
    try
    {
      conn = pool.getConnection();
      PreparedStatement s = conn.prepareStatement(
        "select * from _" + site_id + "_xml where dataID=" + dataId +
        " and language=?");
      s.setString(1, language);
      ResultSet rs = s.executeQuery();
      if (rs.next())
      {
        data = readPart(rs, site_id);
      }
      rs.close();
      s.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      pool.releaseConnection(conn);
    }
    return data;
  }

// -----------------------------------------------------------------------
// readTemplate: reads document properties from the record set
// -----------------------------------------------------------------------
  private Limits readTemplate(ResultSet rs, long site_id)
                       throws DatabaseException
  {
    try
    {
      // Reverses the column pairing used by saveDocument: contentID goes to maxCount, dataID to
      // minSize, xmlID to warnSize and last_modified to maxSize.
      Limits tpl =
        new Limits();
      tpl.setId(rs.getLong("ID"));
      tpl.setMaxCount(rs.getLong("contentID"));
      tpl.setMaxSize(rs.getLong("last_modified"));
      tpl.setLanguage(rs.getString("language"));
      tpl.setMinSize(rs.getLong("dataID"));
      tpl.setWarnSize(rs.getLong("xmlID"));
      tpl.setAuthorId(rs.getLong("authorId"));
      // A draft value of 1 means enabled; any other value, 0 included, means disabled.
      tpl.setEnabled((rs.getInt("draft") == 1));
      tpl.setMessage(rs.getString("notes"));
      return tpl;
    }
    catch (Exception e)
    {
      // Wraps the error without logging it; the public caller's catch block logs it and wraps it
      // again.
      throw new DatabaseException(e.toString(),e);
    }
  }

// -----------------------------------------------------------------------
// readPart: reads a version properties from the record set
// -----------------------------------------------------------------------
  private XMLPart readPart(ResultSet rs, long sid)
                                       throws DatabaseException
  {
    try
    {
      // Fills every field that saveXmlPart writes, with realname read into the part's name.
      XMLPart data = new XMLPart();
      data.setId(rs.getLong("ID"));
      data.setLastModified(rs.getLong("last_modified"));
      data.setContentID(rs.getLong("contentID"));
      data.setLanguage(rs.getString("language"));
      data.setDataID(rs.getLong("dataID"));
      data.setAuthorId(rs.getLong("authorID"));
      data.setBegin_date(rs.getLong("begin_date"));
      data.setEnd_date(rs.getLong("end_date"));
      // Only a stored status of 1 gives true, matching the 1/0 encoding used by saveXmlPart and
      // updateXmlPart.
      data.setStatus(rs.getInt("status")==1?true:false);
      data.setSummary(rs.getString("summary"));
      data.setTitle(rs.getString("title"));
      data.setName(rs.getString("realname"));
      data.setState(rs.getInt("state"));
      data.setShadowPageId(rs.getLong("shadowPageId"));
      return data;
    }
    catch (Exception e)
    {
      throw new DatabaseException(e.toString(),e);
    }
  }

// -----------------------------------------------------------------------
// createXml: copies the xml and xsl tables of *sourceTable* into tables
//    named by *tableSuffix*; increases IDs by *step* and returns the
//    highest new ID
// -----------------------------------------------------------------------
  public long createXml(String sourceTable, String tableSuffix, long step)
  {
    // The running maximum starts at 0, so 0 is returned if nothing is copied or the first
    // statement fails.
    long maxID = 0;
    Connection connection = null;
    Statement statement;
    try
    {
      connection = pool.getConnection();
      statement = connection.createStatement();
      // The target table is named from tableSuffix, and the source is sourceTable joined with the
      // same table kind's suffix().
      XmlService.XmlTable xmlTable = new XmlService.XmlTable(tableSuffix);
      // Copies every row and adds step to the id columns. IF(x, x + step, 0) keeps a 0 reference
      // at 0; with step 1000, a row with ID 5, contentID 0 and authorID 12 becomes ID 1005,
      // contentID 0, authorID 1012. In this xml copy, dataID is shifted even when it is 0.
      String query = new StringBuffer("CREATE TABLE IF NOT EXISTS ")
          .append(xmlTable.getTableName()).append(" SELECT ").append("ID")
          .append(" + ").append(step).append(" AS ID, ").append("IF (").append("contentID")
          .append(", ").append("contentID").append(" + ").append(step)
          .append(", 0) AS contentID, ").append("language").append(", ").append("dataID")
          .append(" + ").append(step).append(" AS dataID, ").append("IF (").append("authorID")
          .append(", ").append("authorID").append(" + ").append(step)
          .append(", 0) AS authorID, ").append("state").append(", ")
          .append("status").append(", ")
          .append("begin_date").append(", ")
          .append("end_date").append(", ")
          .append("summary").append(", ")
          .append("title").append(", ")
          .append("last_modified").append(", ")
          .append("realname").append(", ")
          .append("IF (").append("shadowPageId")
          .append(", ").append("shadowPageId").append(" + ").append(step)
          .append(", 0) AS shadowPageId ")
          .append(" FROM ").append(sourceTable)
          .append(xmlTable.suffix()).toString();
      statement.executeUpdate(query);
      ResultSet resultSet = statement.executeQuery(new StringBuffer("SELECT MAX(")
        .append("ID").append(") FROM ").append(xmlTable.getTableName()).toString());
      // MAX over an empty table gives SQL NULL, which getLong reads as 0, so an empty copy leaves
      // maxID unchanged.
      resultSet.next();
      maxID = Math.max(maxID, resultSet.getLong(1));

      XmlService.XslTable xslTable = new XmlService.XslTable(tableSuffix);
      // Same copy for the xsl table, except that dataID and xmlID are wrapped in IF here, so zero
      // references stay zero.
      query = new StringBuffer("CREATE TABLE IF NOT EXISTS ")
          .append(xslTable.getTableName()).append(" SELECT ").append("ID")
          .append(" + ").append(step).append(" AS ID, ").append("IF (").append("contentID")
          .append(", ").append("contentID").append(" + ").append(step)
          .append(", 0) AS contentID, ")
          .append("language").append(", ")
          .append("IF (").append("dataID")
          .append(", ").append("dataID").append(" + ").append(step)
          .append(", 0) AS dataID, ")
          .append("IF (").append("xmlID")
          .append(", ").append("xmlID").append(" + ").append(step)
          .append(", 0) AS xmlID, ")
          .append("IF (").append("authorID")
          .append(", ").append("authorID").append(" + ").append(step)
          .append(", 0) AS authorID, ")
          .append("notes").append(", ")
          .append("draft").append(", ")
          .append("last_modified")
          .append(" FROM ").append(sourceTable)
          .append(xslTable.suffix()).toString();
      statement.executeUpdate(query);
      resultSet = statement.executeQuery(new StringBuffer("SELECT MAX(")
            .append("ID").append(") FROM ").append(xslTable.getTableName()).toString());
      resultSet.next();
      // The result is the larger of the highest ids in the two new tables; for example, 1042 in
      // xml and 1017 in xsl gives 1042.
      maxID = Math.max(maxID, resultSet.getLong(1));
      statement.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      // Logs the failure and returns the highest id found so far instead of throwing, so a failed
      // xsl copy still reports the xml maximum.
      return maxID;
    }
    finally
    {
      pool.releaseConnection(connection);
    }
    return maxID;
  }

// -----------------------------------------------------------------------
// getOwnerElementId: returns the ID of the xml (or else xsl) document bound
//    to the given content, 0 if there is none
// -----------------------------------------------------------------------
  public long getOwnerElementId(long siteId, long contentId) throws DatabaseException
  {
    Connection c = null;
    try
    {
      // For site 7 the suffix is "_7_"; both NameKeeper objects build their table names from it.
      String suffix = "_" + siteId + "_";
      c = pool.getConnection();
      Statement statement = c.createStatement();
      NameKeeper pages = new ContentService.ContentTable(suffix);
      NameKeeper xml = new XmlService.XmlTable(suffix);
      // Joins xml rows to the page table on contentID and keeps only the page with the requested
      // id.
      ResultSet rs = statement.executeQuery(
        new StringBuffer().append("SELECT ").append(xml.getTableName())
            .append('.').append("ID")
            .append(" FROM ").append(xml.getTableName())
            .append(" LEFT JOIN ").append(pages.getTableName())
            .append(" ON ").append(xml.getTableName())
            .append('.').append("contentID").append(" = ")
            .append(pages.getTableName()).append('.').append("id")
            .append(" WHERE ").append(pages.getTableName()).append('.')
            .append("id")
            .append(" = ").append(contentId).toString());
      // The search falls back to the xsl table only when no xml row points at the page. The WHERE
      // on the content id drops unmatched rows, so only rows whose contentID equals contentId are
      // returned, and the first one wins.
      if (rs.next())
      {
        long tid = rs.getLong(1);
        rs.close();
        statement.close();
        return tid;
      }
      String s = "";
      NameKeeper xsl = new XmlService.XslTable(suffix);
      // Runs the same join against the xsl table, using the same page table and the same content
      // id.
      rs = statement.executeQuery(
        new StringBuffer().append("SELECT ").append(xsl.getTableName())
            .append('.').append("ID")
            .append(" FROM ").append(xsl.getTableName())
            .append(" LEFT JOIN ").append(pages.getTableName())
            .append(" ON ").append(xsl.getTableName())
            .append('.').append("contentID").append(" = ")
            .append(pages.getTableName()).append('.').append("id")
            .append(" WHERE ").append(pages.getTableName()).append('.')
            .append("id")
            .append(" = ").append(contentId).toString());
      if (rs.next())
      {
        long tid = rs.getLong(1);
        rs.close();
        statement.close();
        return tid;
      }
      rs.close();
      statement.close();
      // Neither table has a row for the content, so 0 means no owner was found.
      return 0;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      // Unlike most methods here, this one wraps e.getMessage() rather than e.toString() in the
      // exception.
      throw new DatabaseException(e.getMessage(), e);
    }
    finally
    {
      pool.releaseConnection(c);
    }
  }

// -----------------------------------------------------------------------
// getOwnerDataId: returns the dataID of the xml (or else xsl) document
//    bound to the given content, 0 if there is none
// -----------------------------------------------------------------------
  public long getOwnerDataId(long siteId, long contentId) throws DatabaseException
  {
    Connection c = null;
    // Stays 0 when neither table has a row for the content.
    long dataId = 0;
    try
    {
      c = pool.getConnection();
      Statement s = c.createStatement();
      NameKeeper xml = new XmlService.XmlTable("_" + siteId + "_");
      // Takes the dataID of the first xml row whose contentID equals the given content.
      ResultSet rs = s.executeQuery(
        new StringBuffer()
            .append("SELECT ").append("dataID")
            .append(" FROM ").append(xml.getTableName())
            .append(" WHERE ").append("contentID")
            .append(" = ").append(contentId).toString()
        );
      if (rs.next()) dataId = rs.getLong(1);
      else
      {
        // The first result set is closed before s runs the xsl query, which reads the same column
        // by the same contentID.
        rs.close();
        NameKeeper xsl = new XmlService.XslTable("_" + siteId + "_");
        rs = s.executeQuery(
          new StringBuffer()
              .append("SELECT ").append("dataID")
              .append(" FROM ").append(xsl.getTableName())
              .append(" WHERE ").append("contentID")
              .append(" = ").append(contentId).toString()
        );
        if (rs.next()) dataId = rs.getLong(1);
      }
      rs.close();
      s.close();
    }
    catch (Exception e)
    {
      // Wraps the error without logging it, unlike most other public methods here.
      throw new DatabaseException(e.toString(), e);
    }
    finally
    {
      pool.releaseConnection(c);
    }
    return dataId;
  }
}
