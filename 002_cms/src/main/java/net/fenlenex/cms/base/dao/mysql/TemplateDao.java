/*
 * Reads and writes one site's templates in tables named with the prefix _ plus the site id, such
 * as _template, _xml, _xsl, _entity and the user and group rights tables. createTemplate adds an
 * _entity row, a _template row and rights rows, with user ids mapped to FlagPair and group ids
 * mapped to BitFlags; updateTemplate rewrites the row and the rights. readTemplate rebuilds those
 * maps plus the XML and XSL ids for one language, and the single and list getters build through
 * it. Each method borrows a pooled connection and returns it in finally; public methods log errors
 * and throw DatabaseException, except copyTemplateTable, which logs and returns 0.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.TemplateService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.kernel.Template;

/**
 * Implementacja dostępu do tabel szablonów w MySQL.
 *
 * @see net.fenlenex.cms.base.TemplateService
 */
public class TemplateDao implements TemplateService
{
  /**
   * One pool instance per DAO; each method takes its own connection and gives it back in finally,
   * so no connection is held between calls.
   */
  private ConnectionPool db = ConnectionPool.getInstance();

  /**
   * Returns true when no row other than the one with this id uses the name, so a renamed template
   * does not clash with itself: with template 7 named home, checking home for id 7 gives true, and
   * for id 0 gives false.
   */
  public boolean checkTemplateName(String name, long id, long siteID) throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = db.getConnection();

      PreparedStatement stmt = conn.prepareStatement("select * from _" + siteID +
          "_template where ID <>" + id + " and name=?");
      // Only name is a parameter; siteID and id are concatenated into the table name and filter as
      // numbers.
      stmt.setString(1, name);
      ResultSet rs = stmt.executeQuery();
      if (rs.next())
      {
        rs.close();
        stmt.close();
        return false;
      }
      rs.close();
      stmt.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }

    return true;
  }

  /**
   * Only reads: true when an _xsl row with dataID equal to templateID has its language column
   * equal to the language argument.
   */
  public boolean hasTemplateLanguage(String language, long templateID, long siteID) throws DatabaseException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = db.getConnection();
      stmt = conn.prepareStatement(
             "SELECT id FROM _" + siteID + "_xsl " +
             "WHERE " +
             "dataID = " + templateID + " AND language = ?");
      stmt.setString(1, language);
      rs = stmt.executeQuery();
      // Only the presence of a first row matters; the finally block closes rs and stmt, ignoring
      // close errors, before releasing the connection.
      return rs.next();

    }
    catch (Exception ex)
    {
      Log2.logError(getClass(), ex);
      throw new DatabaseException(ex.toString(),ex);
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
      }
      catch (SQLException e)
      {}
      db.releaseConnection(conn);
    }

  }

  /**
   * The id is drawn first so that the _entity row, the _template row and every rights row share
   * it; the _entity row maps that id to the table name _<siteID>_template.
   */
  public Template createTemplate(Template template, long siteID) throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

      long id = GlobalIdGenerator.nextId(conn);
      template.setId(id);

      // tworzenie szablonu w tabeli _siteid_entity
      stmt.executeUpdate("insert into _" + siteID + "_entity values (" + id + ",'_" +
          siteID + "_template')");

      // tworzenie szablonu w tabeli _siteid_template
      PreparedStatement pstmt =
          conn.prepareStatement("insert into _" + siteID +
          "_template ( ID,language,name)" +
          "values (" + id + ",?,?)");
      pstmt.setString(1, template.getLanguage());
      pstmt.setString(2, template.getName());
      pstmt.executeUpdate();
      pstmt.close();

      // tworzenie praw użytkownika w tabeli _siteid_user_data_right
      for (Enumeration en = template.getUserPermissions().keys(); en.hasMoreElements(); )
      {
        Long key = (Long) en.nextElement();
        FlagPair flags = (FlagPair) template.getUserPermissions().get(key);

        stmt.executeUpdate("insert into _" + siteID + "_user_data_right " +
                           "( dataID,userID,rightEnabled,rightDisabled) " +
                           "values (" + template.getId() + ","
                           + key.longValue() + "," + flags.getAllowed()+ "," + flags.getDenied() +  ")");
      }

      // Tworzenie praw grup w tabeli _siteid_group_data_right
      for (Enumeration en = template.getGroupPermissions().keys(); en.hasMoreElements(); )
      {
        Long key = (Long) en.nextElement();
        BitFlags flag = (BitFlags) template.getGroupPermissions().get(key);
        stmt.executeUpdate("insert into _" + siteID + "_group_data_right " +
                           "( dataID,groupID,rights) " +
                           "values (" + template.getId() + "," +
                           key.longValue() + "," + flag.getBits() + ")");
      }

      stmt.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }

    // Returns the same object it was given, now carrying the new id.
    return template;
  }

  /**
   * Rewrites language, name and parent of the _template row, then replaces all rights: the old
   * user and group rows for the id are deleted before the current maps are inserted, so an empty
   * map leaves the template with no rights rows of that kind. Returns true whenever no exception
   * is thrown.
   */
  public boolean updateTemplate(Template template, long siteID, long userID) throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      int draft = 0;
      if (template.isDraft())
      {
        draft = 1;
      }
      // aktualizowanie tabeli _siteid_template
      PreparedStatement pstmt =
          conn.prepareStatement("update _" + siteID +
          "_template set language=?," +
               "name=?, " +
               "parent = " + template.getParentTemplateId() +
             " where ID=" + template.getId());
      // Language and name are bound as parameters; parent and ID are concatenated into the SQL as
      // numbers.
      pstmt.setString(1, template.getLanguage());
      pstmt.setString(2, template.getName());
      pstmt.executeUpdate();
      pstmt.close();

      // Usuwanie praw użytkownika z tabeli _siteid_user_data_right
      stmt.executeUpdate("delete from _" + siteID + "_user_data_right " +
                         "where dataID=" + template.getId());

      // tworzenie praw użytkownika w tabeli _siteid_user_data_right
      for (Enumeration en = template.getUserPermissions().keys(); en.hasMoreElements(); )
      {
        Long key = (Long) en.nextElement();
        FlagPair flags = (FlagPair) template.getUserPermissions().get(key);

        stmt.executeUpdate("insert into _" + siteID + "_user_data_right " +
                           "( dataID,userID,rightEnabled,rightDisabled) " +
                           "values (" + template.getId() + ","
                           + key.longValue() + "," + flags.getAllowed() + "," + flags.getDenied() + ")");
      }

      // Usuwanie praw grup z tabeli _siteid_group_data_right
      stmt.executeUpdate("delete from _" + siteID + "_group_data_right " +
                         "where dataID=" + template.getId());

      // Tworzenie praw grup w tabeli _siteid_group_data_right
      for (Enumeration en = template.getGroupPermissions().keys(); en.hasMoreElements(); )
      {
        Long key = (Long) en.nextElement();
        BitFlags flag = (BitFlags) template.getGroupPermissions().get(key);
        stmt.executeUpdate("insert into _" + siteID + "_group_data_right " +
                           "( dataID,groupID,rights) " +
                           "values (" + template.getId() + "," +
                           key.longValue() + "," + flag.getBits() + ")");
      }

      stmt.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }

    return true;
  }

  /**
   * Removes every XML and XSL realization of the template together with its content row and both
   * _entity rows, evicting each id and content id from EntityCache first. It then deletes the
   * template row, the pages and page backups using it, its backup row, its rights and finally its
   * own _entity row. Returns true when no exception is thrown.
   */
  public boolean deleteTemplate(long templateID, long siteID) throws DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement();
      // The rows are read through a statement of their own: the deletes below close the result
      // set of the statement they run on.
      Statement query = conn.createStatement();
      ResultSet rs = query.executeQuery("select ID,contentID from _" + siteID + "_xml where dataID=" +
                                       templateID);
      // Each _xml row gives a realization id and the id of its content; both leave the cache
      // before their _xml, _content and _entity rows are deleted.
      while (rs.next())
      {
        long id = rs.getLong("ID");
        long contentID = rs.getLong("contentID");
        // Usuwanie wpisów z tabeli cache
        EntityCache.removeEntity(id);
        EntityCache.removeEntity(contentID);

        // Rows are deleted by their own ID, so each pass removes only that realization.
        stmt.executeUpdate("delete from _" + siteID + "_xml where ID=" + id);
        stmt.executeUpdate("delete from _" + siteID + "_content where ID=" + contentID);
        stmt.executeUpdate("delete from _" + siteID + "_entity where ID=" + id);
        stmt.executeUpdate("delete from _" + siteID + "_entity where ID=" + contentID);
      }
      rs.close();
      // Usuwanie szablonów XSL
      rs = query.executeQuery("select ID,contentID from _" + siteID + "_xsl where dataID=" +
                             templateID);
      while (rs.next())
      {
        long id = rs.getLong("ID");
        long contentID = rs.getLong("contentID");
        EntityCache.removeEntity(id);
        EntityCache.removeEntity(contentID);
        stmt.executeUpdate("delete from _" + siteID + "_xsl where ID=" + id);
        stmt.executeUpdate("delete from _" + siteID + "_content where ID=" + contentID);
        stmt.executeUpdate("delete from _" + siteID + "_entity where ID=" + id);
        stmt.executeUpdate("delete from _" + siteID + "_entity where ID=" + contentID);
      }
      rs.close();
      // With the query statement closed, everything left that refers to templateID, by ID,
      // templateID or dataID, is deleted through stmt.
      query.close();
      // Usuwanie wpisu z tabeli szablonów
      stmt.executeUpdate("delete from _" + siteID + "_template where ID=" + templateID);
      // Usuwanie wpisów odwołujących się do szablonu ze stron operacyjnych
      stmt.executeUpdate("delete from _" + siteID + "_page where templateID=" + templateID);
      // Usuwanie wpisów odwołujących się do szablonu ze stron historycznych
      stmt.executeUpdate("delete from _" + siteID + "_page_backup where templateID=" +
                         templateID);
      // Usuwanie wpisu szablonu z tabeli historycznej
      stmt.executeUpdate("delete from _" + siteID + "_template_backup where ID=" + templateID);
      // Usuwanie praw użytkownika dla szablonu
      stmt.executeUpdate("delete from _" + siteID + "_user_data_right where dataID=" +
                         templateID);
      // Usuwanie praw grupy dla szablonu
      stmt.executeUpdate("delete from _" + siteID + "_group_data_right where dataID=" +
                         templateID);
      // usuwanie wpisu id z tabeli encji
      stmt.executeUpdate("delete from _" + siteID + "_entity where ID=" + templateID);

      stmt.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }

    return true;
  }

  /**
   * Returns null when no row has this id; otherwise the language stored in the row selects which
   * XML and XSL rows readTemplate attaches.
   */
  public Template getTemplate(long id, long siteID) throws DatabaseException
  {
    Connection conn = null;
    Template t = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("select * from _" + siteID + "_template where ID=" + id);
      if (rs.next())
      {
        t = readTemplate(rs, siteID, rs.getString("language"));
      }
      rs.close();
      stmt.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }
    return t;
  }

  public Template loadTemplateRealization(Template template, long siteID) throws DatabaseException
  {
    Connection conn = null;
    Template t = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("select * from _" + siteID + "_template where ID=" +
                                       template.getId());
      if (rs.next())
      {
        // Reads the same row as getTemplate, but the passed template's language drives the XML and
        // XSL lookups, so the result describes that language's realization; null when the id is
        // absent.
        t = readTemplate(rs, siteID, template.getLanguage());
      }
      rs.close();
      stmt.close();
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }

    return t;
  }

  /**
   * Returns a list of templates in this site
   *
   * @return all templates in this site
   * @throws DatabaseException
   */
  public Template[] getTemplates(long siteID) throws DatabaseException
  {
    Vector templateList = new Vector();
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement();
      // binary(name) orders by raw bytes, giving a case-sensitive order; drafts are included,
      // unlike in listTemplates.
      ResultSet rs = stmt.executeQuery("select * from _" + siteID + "_template order by binary(name)");
      while (rs.next())
      {
        Template template = readTemplate(rs, siteID, rs.getString("language"));

        templateList.add(template);
      }
      rs.close();
      stmt.close();
      // The Vector is copied into an array of exactly its size, so no rows gives an empty array
      // rather than null.
      Template[] templName = new Template[templateList.size()];
      templateList.toArray(templName);
      return templName;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }
  }


  /**
   * Unlike getTemplates, this skips drafts and applies no ordering.
   */
  public Template[] listTemplates(long siteID) throws DatabaseException
  {
    Vector templateList = new Vector();
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("select * from _" + siteID + "_template");
      while (rs.next())
      {
        Template template = readTemplate(rs, siteID, rs.getString("language"));
        // The draft flag comes from the XSL row that readTemplate found for the row's language.
        if (template != null && !template.isDraft())
        {
          templateList.add(template);
        }
      }
      rs.close();
      stmt.close();
      Template[] templName = new Template[templateList.size()];
      templateList.toArray(templName);
      return templName;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }
  }

  /**
   * Builds one clone of the template per XSL row of that template in any other language, each
   * given that row's xmlID, its ID as XSL id, and its language: a template in pl with XSL rows pl,
   * en and de yields two clones, en and de.
   */
  public Template[] getTemplateRealizations(Template template, long siteID) throws DatabaseException
  {
    Vector templateList = new Vector();
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      PreparedStatement stmt = conn.prepareStatement("select * from _" + siteID + "_xsl where dataID=" +
                                       template.getId() +
                                       " and language <>?");
      stmt.setString(1, template.getLanguage());
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        Template temp = (Template) template.clone();
        if (temp != null)
        {
          temp.setXMLID(rs.getLong("xmlID"));
          temp.setXSLID(rs.getLong("ID"));
          temp.setLanguage(rs.getString("language"));
          templateList.add(temp);
        }
      }
      rs.close();
      stmt.close();
      Template[] templName = new Template[templateList.size()];
      templateList.toArray(templName);
      return templName;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }
  }

  /**
   * Builds a template from the current row of rs without moving the cursor, using a second pooled
   * connection for its own queries while the caller's connection stays open. The XML id comes from
   * _xml for this id and language, 0 when absent; the XSL lookup also supplies author, draft and
   * notes. User and group rights are read into the same map shapes createTemplate writes. Errors
   * are wrapped here but not logged; every caller logs them.
   */
  private Template readTemplate(ResultSet rs, long siteID, String language) throws
      DatabaseException
  {
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Template templ = new Template(rs.getLong("parent"));
      templ.setId(rs.getLong("ID"));
      templ.setLanguage(language);
      templ.setName(rs.getString("name"));
      PreparedStatement stmt = conn.prepareStatement("select * from _" + siteID + "_xml " +
                                              "where dataID=" + templ.getId() +
                                              " and language=?");
      stmt.setString(1, language);
      ResultSet resultSet = stmt.executeQuery();
      if (resultSet.next())
      {
        templ.setXMLID(resultSet.getLong("ID"));
      }
      else
      {
        templ.setXMLID(0L);
      }

      // Szablon pochodny korzysta z XSL szablonu nadrzędnego
      long xmlID = 0;
      // Example: for template 12 with parent 5, when isDerived reports true, _xsl is searched with
      // dataID 5, so the template shares its parent's XSL for the same language.
      if (templ.isDerived())
      {
        xmlID = templ.getParentTemplateId();
      }
      else
      {
        xmlID = templ.getId();
      }

      stmt.close();
      stmt = conn.prepareStatement("select * from _" + siteID + "_xsl " +
                                              "where dataID=" + xmlID +
                                              " and language=?");
      stmt.setString(1, language);
      resultSet = stmt.executeQuery();
      if (resultSet.next())
      {
        templ.setXSLID(resultSet.getLong("ID"));
        templ.setAuthorId(resultSet.getLong("authorId"));
        templ.setDraft(resultSet.getInt("draft") == 1);
        templ.setNotes(resultSet.getString("notes"));
      }
      else
      {
        // Without an XSL row only the XSL id is reset to 0; author, draft and notes keep whatever
        // the new Template holds.
        templ.setXSLID(0L);
      }
      resultSet.close();
      stmt.close();

      // Uzyskiwanie praw użytkownika
      Hashtable rights = new Hashtable();
      // One statement serves both rights queries; the user result set is closed before the group
      // query reuses the statement.
      Statement perm = conn.createStatement();
      ResultSet permRS =
          perm.executeQuery("select * from _" + siteID + "_user_data_right " +
          "where dataID=" + templ.getId());
      while (permRS.next())
      {
        FlagPair flags = new FlagPair(permRS.getLong("rightEnabled"), permRS.getLong("rightDisabled"));
        rights.put(new Long(permRS.getLong("userID")), flags);
      }
      templ.setUserPermissions(rights);

      permRS.close();

      // Uzyskiwanie praw grup
      rights = new Hashtable();
      permRS = perm.executeQuery("select * from _" + siteID + "_group_data_right " +
                                 "where dataID=" + templ.getId());
      while (permRS.next())
      {
        BitFlags flag = new BitFlags(permRS.getLong("rights"));
        rights.put(new Long(permRS.getLong("groupID")), flag);
      }
      templ.setGroupPermissions(rights);
      permRS.close();
      perm.close();
      // The returned template carries the XML id, the XSL id and both rights maps; callers add it
      // to their results or return it as is.
      return templ;
    }
    catch (Exception e)
    {
      throw new DatabaseException(e.toString(),e);
    }
    finally
    {
      db.releaseConnection(conn);
    }
  }

  /**
   * Creates the target template table with ID and parent both shifted by tableOffset, while parent
   * 0 stays 0 so top-level templates keep no parent: with offset 100, ID 3 with parent 0 becomes
   * 103 and 0, and ID 4 with parent 3 becomes 104 and 103. Only ID, language, name and parent are
   * copied. Returns MAX(ID) of the target, or 0 when it is empty or the copy fails; errors are
   * logged, not thrown.
   */
  @Override
  public long copyTemplateTable( String sourceTable, String targetTable, long tableOffset )
  {
    long lastId = 0;
    Connection conn = null;
    try
    {
      conn = db.getConnection();
      Statement stmt = conn.createStatement();
      TemplateTable table = new TemplateTable( targetTable );
      stmt.executeUpdate( new StringBuffer(256)
        .append( "CREATE TABLE IF NOT EXISTS " )
        .append( table.getTableName() )
        .append( " SELECT " )
        .append( "ID" )
        .append( " + " )
        .append( tableOffset )
        .append( " AS ID, " )
        .append( "language" )
        .append( ", " )
        .append( "name" )
        .append( ", " )
        .append( "IF (" )
        .append( "parent" )
        .append( ", " )
        .append( "parent" )
        .append( " + " )
        .append( tableOffset )
        .append( ", 0) AS parent" )
        .append( " FROM " ) 
        .append( sourceTable )
        .append( table.suffix() )
        .toString() );
      ResultSet r = stmt.executeQuery( new StringBuffer(64)
        .append( "SELECT MAX(" )
        .append( "ID" )
        .append( ") FROM " )
        .append( table.getTableName() )
        .toString() );
      r.next();
      // MAX over an empty table is NULL, which getLong reads as 0.
      lastId = Math.max( lastId, r.getLong( 1 ) );
      stmt.close();
    }
    catch(Exception e)
    {
      Log2.logError( getClass(), e  );
    }
    finally { db.releaseConnection( conn ); }
    return lastId;
  }

  /**
   * Only reads: true when the template table for siteID holds at least one row with this name. A
   * null name gives false without querying.
   */
  @Override
  public boolean hasTemplateName( long siteID, String name ) throws DatabaseException
  {
    if (name == null) return false;
    Connection conn = null;
    boolean exists = false;
    try
    {
      conn = db.getConnection();
      // The table name comes from TemplateTable for the prefix _<siteID>_, and the name is bound
      // as a parameter.
      NameKeeper templateTable = new TemplateTable( "_" + siteID + "_" );
      PreparedStatement stmt = conn.prepareStatement( new StringBuffer(128)
        .append( "SELECT COUNT(*) FROM " )
        .append( templateTable.getTableName() )
        .append( " WHERE " )
        .append( "name" )
        .append( " = ?" )
        .toString() );
      stmt.setString( 1, name );
      ResultSet r = stmt.executeQuery();
      // COUNT(*) without GROUP BY always yields exactly one row, so next() needs no check; the
      // inner finally closes stmt even if reading the count throws.
      r.next();
      try
      {
        exists = r.getLong( 1 ) > 0;
      }
      finally
      {
        stmt.close();
      }
    }
    catch(Exception e)
    {
      Log2.logError( getClass(), e  );
      throw new DatabaseException( e.getMessage(), e );
    }
    finally { db.releaseConnection( conn ); }
    return exists;
  }
}
