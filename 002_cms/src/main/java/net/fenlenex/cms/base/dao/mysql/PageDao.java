/*
 * Keeps a site's pages in MySQL tables whose names carry the site id: `_<siteId>_page` holds one
 * row per page, `_<siteId>_xml` holds the per-language content rows keyed by dataID, and the two
 * rights tables hold user and group permissions. Every public method borrows a connection from the
 * shared pool, runs its SQL, logs and wraps any exception in DatabaseException (copyPageTable only
 * logs), and hands the connection back in finally. fillPage is the common reader that turns a page
 * row plus its `_xml` row for one language into a Page, so each page it builds borrows a second
 * pooled connection while the caller still holds its own. Visitor access is stored and read
 * through the inherited setGroupAccess, setVisitorAccess, listGroupAccess, listVisitorAccess,
 * deleteAccess and copyAccess methods. Saving a page as main first clears main on the other pages
 * of its section and evicts them from EntityCache.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.PageService;
import net.fenlenex.cms.base.StringEscaper;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.base.ElementForMenuBean;

/**
 * Supplies the PageService operations on top of the visitor access helpers of VisitorSiteAreaDao,
 * which the create, update, delete, fill and copy paths call after their own SQL.
 */
public class PageDao
    extends VisitorSiteAreaDao
    implements PageService
{
  /**
   * Pool shared by all methods. Each method releases in finally, and it does so even when
   * getConnection failed and the local is still null.
   */
  private ConnectionPool connections = ConnectionPool.getInstance();

  /**
   * Creates the page and all its rows. It takes a new global id from GlobalIdGenerator on the same
   * connection and stores that id on the given page, which is also the object returned. It then
   * registers the id in the entity table, inserts the page row, the user and group rights rows and
   * the visitor access. For example, siteId 7 and id 1001 give "insert into _7_entity values
   * (1001,'_7_page')".
   */
  public Page createPage(Page page, long siteId)
      throws DatabaseException
  {
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      // The one scrollable, updatable statement is reused for the entity insert, the main reset
      // and every rights insert, and is closed only after the visitor access is written.
      Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      long id = GlobalIdGenerator.nextId(connection);
      // The id is set before any row is written because the rights inserts further down read it
      // back through page.getId().
      page.setId(id);
      statement.executeUpdate(new StringBuffer().append("insert into _").
          append(siteId).append("_entity values (").append(id).
          append(",'_").append(siteId).append("_page')").toString());
      // The boolean properties are stored as 0/1 integers. fillPage reads them back with "== 1",
      // so only 1 counts as true.
      int imageFlag = 0;
      if (page.isHasImage()) {
        imageFlag = 1;
      }
      int summaryFlag = 0;
      if (page.isHasSummary()) {
        summaryFlag = 1;
      }
      int newsFlag = 0;
      if (page.isNews()) {
        newsFlag = 1;
      }
      int mainFlag = 0;
      if (page.isMain()) {
        mainFlag = 1;
      }
      int secureFlag = 0;
      if (page.isSecure()) {
        secureFlag = 1;
      }
      int errorFlag = 0;
      if (page.isErrorPage()) {
        errorFlag = 1;
      }
      // A section keeps a single main page. The current main pages are selected and evicted from
      // EntityCache before the update clears their flag; after the update they could no longer be
      // found by main=1, and their cached copies would still claim main.
      if (mainFlag == 1)
      {
        ResultSet rs = statement.executeQuery(new StringBuffer().append(
            "select * from _").append(siteId).
            append("_page where sectionID=").append(page.getParentId()).
            append(" and main=1").toString());
        while (rs.next()) {
          EntityCache.removeEntity(rs.getLong("ID"));
        }
        rs.close();
        statement.executeUpdate(new StringBuffer().append("update _").
            append(siteId).append("_page set main=0 where sectionID=").
            append(page.getParentId()).
            append(" and main=1").toString());
      }
      // Numeric values are concatenated into the SQL, while name, link, language, z_index and
      // iserrorpage are bound as parameters 1 to 5. The column list and the values list must stay
      // in the same order, with the five placeholders in that order.
      PreparedStatement pageStatement = connection.prepareStatement(new StringBuffer().
          append("insert into _").append(siteId).
          append("_page ( ID, sectionID, name, link, ").
          append("templateID, language, lastmodified, hasimage, imageID, ").
          append("hassummary, news, main, protected, z_index, iserrorpage)").append(" values (").append(id).append(",").append(page.getParentId()).
              append(", ?, ?, ").append(page.getTemplateID()).append(",?,").
              append(page.getLastModified()).append(",").
              append(imageFlag).append(",").append(page.getImageId()).
              append(",").append(summaryFlag).append(",").
              append(newsFlag).append(",").append(mainFlag).
              append(",").append(secureFlag).append(", ?, ?)").toString());

      pageStatement.setString(1, page.getName());
      pageStatement.setString(2, page.getLink());
      pageStatement.setString(3, page.getLanguage());
      pageStatement.setInt(4, page.getZIndex());
      pageStatement.setInt(5, errorFlag);
      // The new row already carries main=1 when requested, because the section's other main pages
      // were reset above.
      pageStatement.executeUpdate();
      pageStatement.close();

      // Each user permission entry maps a Long user id to a FlagPair. Allowed bits go to
      // rightEnabled and denied bits to rightDisabled, one row per user, and an empty table writes
      // no rows.
      for (Enumeration userKeys = page.getUserPermissions().keys();
           userKeys.hasMoreElements(); )
      {
        Long userId = (Long)userKeys.nextElement();
        FlagPair userFlags = (FlagPair)page.getUserPermissions().get(userId);
        statement.executeUpdate(new StringBuffer().append("insert into _").
                                append(siteId).
                                append("_user_data_right ( dataID,userID,rightEnabled,rightDisabled) ").
                                append("values (").append(page.getId()).
                                append(",").append(userId.longValue()).append(",").
                                append(userFlags.getAllowed()).
                                append(",").append(userFlags.getDenied()).append(")").
                                toString());
      }

      // Group permissions map a Long group id to BitFlags, whose raw bits are stored in the rights
      // column, one row per group.
      for (Enumeration groupKeys = page.getGroupPermissions().keys();
           groupKeys.hasMoreElements(); )
      {
        Long groupId = (Long)groupKeys.nextElement();
        BitFlags groupFlags = (BitFlags)page.getGroupPermissions().get(groupId);
        statement.executeUpdate(new StringBuffer().append("insert into _").
                                append(siteId).
                                append("_group_data_right ( dataID,groupID,rights) ").
                                append("values (").append(page.getId()).append(",").
                                append(groupId.longValue()).append(",").
                                append(groupFlags.getBits()).append(")").
                                toString());
      }

      // Visitor groups and visitors are written by the inherited helpers, which are not given this
      // connection.
      setGroupAccess(page.getId(), siteId, page.getVisitorGroupsIds());

      setVisitorAccess(page.getId(), siteId, page.getVisitorsIds());

      statement.close();
      return page;
    }
    catch (Exception e)
    {
      // Any exception, checked or runtime, is logged and rethrown as DatabaseException carrying
      // the original as cause. Rows written before the failure are not removed here.
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error has been occured in createPageMySQL()").append(
          e.toString()).toString(),
                                  e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Loads one page by id. It returns null when no row has that id, and also when fillPage finds no
   * `_xml` row in the language stored on the page row.
   */
  public Page getPage(long pageId, long siteId)
      throws DatabaseException
  {
    Page page = null;
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(new StringBuffer().append("select * from _").
                                            append(siteId).append("_page where ID=").
                                            append(pageId).toString());
      if (rs.next()) {
        // The language comes from the page row itself, so the `_xml` row matched is the page's own
        // language version.
        page = fillPage(rs, siteId, rs.getString("language"));
      }
      rs.close();

      statement.close();

      return page;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in findPageMySQL()").append(e.toString()).toString(),
                                  e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Returns true when no other page in the same section uses this name or this link. The row with
   * pageId is excluded so that an existing page can be saved again under its own name. For
   * example, if section 5 holds page 3 named "news": checking name "news" with pageId 9 finds page
   * 3 and returns false, while pageId 3 excludes it and returns true.
   */
  public boolean checkPageName(String name, String link, long pageId,
                          long sectionId, long siteId)
      throws DatabaseException
  {
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      // Only siteId, pageId and sectionId are concatenated; name and link are bound as the two
      // parameters.
      PreparedStatement statement = connection.prepareStatement(
          new StringBuffer().append("SELECT * FROM _").append(siteId).
          append("_page WHERE ID <>").append(pageId).
          append(" AND sectionID=").append(sectionId).
          append(" AND (name = ? OR link = ?)").toString());

      statement.setString(1, name);
      statement.setString(2, link);
      ResultSet rs = statement.executeQuery();
      // The first matching row is enough to decide, so the result set is not read further.
      if (rs.next())
      {
        rs.close();

        statement.close();

        return false;
      }

      rs.close();

      statement.close();
      return true;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error has been occured in checkPageNameMySQL()").append(
          e.toString()).toString(),
                                  e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * True when at least one `_xml` row exists for this dataId and language. The early returns still
   * pass through finally, which closes the result set and statement and releases the connection.
   */
  public boolean hasPageLanguage(String language, long dataId, long siteId)
      throws DatabaseException
  {
    PreparedStatement statement = null;
    ResultSet rs = null;
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      statement = connection.prepareStatement(new StringBuffer().append("SELECT id FROM _").
                                              append(siteId).append("_xml WHERE ").
                                              append("dataID = ? AND language = ?").
                                              toString());
      statement.setLong(1, dataId);
      statement.setString(2, language);
      rs = statement.executeQuery();
      if (rs.next()) {
        return true;
      }
      return false;
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(
          new StringBuffer().append("Unexpected error has been occured in checkPageLanguageNameMySQL()").
          append(e.toString()).toString(), e);
    }
    finally {
      // The result set and statement are closed before the connection goes back to the pool.
      try {
        if (rs != null) {
          rs.close();
        }
        if (statement != null) {
          statement.close();
        }
      }
      catch (SQLException e) {
        Log2.logError(getClass(), e);
      }
      connections.releaseConnection(connection);
    }
  }

  /**
   * Reads the row of page.getId() again but fills it with the language of the given page rather
   * than the row's language. It therefore returns that language version, or null when the page has
   * no `_xml` row in it.
   */
  public Page loadPageRealization(Page page, long siteId)
      throws DatabaseException
  {
    Page parentPage = null;
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(new StringBuffer().append("select * from _").
                                            append(siteId).append("_page where ID=").
                                            append(page.getId()).toString());
      if (rs.next()) {
        // The variable named parentPage holds this language version of the same page, not a
        // parent.
        parentPage = fillPage(rs, siteId, page.getLanguage());
      }
      rs.close();

      statement.close();

      return parentPage;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error has been occured in findLanguagePageMySQL()").append(
          e.toString()).toString(),
                                  e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Returns the realname column of the page's `_xml` row for the language, or null when there is
   * none. If several rows match, the first one the database returns wins.
   */
  public String getPageRealName(long siteId, long dataId, String language)
      throws DatabaseException
  {
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      // dataId is concatenated and only the language is bound.
      PreparedStatement statement = connection.prepareStatement(
          new StringBuffer().append("SELECT realname FROM _").
          append(siteId).append("_xml WHERE").append(" dataId = ").
          append(dataId).
          append(" AND language = ?").
          toString());
      statement.setString(1, language);
      ResultSet rs = statement.executeQuery();
      String url = null;
      if (rs.next()) {
        url = rs.getString(1);
      }
      rs.close();
      statement.close();
      return url;
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error accured in findReallanguageNameMySQL").
                                  append(e.toString()).toString(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Finds the pages of one section whose `_xml` begin_date lies within the local calendar day
   * containing the given millisecond instant. For example, an instant at 15:30 gives dayStart at
   * 00:00:00.000 and dayEnd at 23:59:59.999 of that day, and BETWEEN includes both ends.
   */
  public Page[] listPagesPublishedOn(long date, long siteId, long sectionId)
      throws DatabaseException
  {
    ArrayList list = new ArrayList();
    Page[] pages = new Page[0];
    long id = 0L;
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(date));
    // This sets the time to midnight in the default time zone.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // Both bounds are epoch milliseconds, matching the begin_date values compared in the query
    // below.
    long dayStart = calendar.getTime().getTime();
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    long dayEnd = calendar.getTime().getTime();

    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      // This query is not limited to the section; that filter is applied to each page lookup
      // inside the loop.
      ResultSet rs = statement.executeQuery(new StringBuffer().
                                            append("SELECT dataid FROM _").
                                            append(siteId).
                                            append("_xml WHERE ").
                                            append("begin_date BETWEEN ").
                                            append(dayStart).
                                            append(" AND ").
                                            append(dayEnd).toString());
      while (rs.next())
      {
        id = rs.getLong("dataid");
        Page page = null;

        // A separate statement is needed because running another query on the outer statement
        // would close the result set the loop is still reading.
        Statement dataStatement = connection.createStatement();
        ResultSet pageRs = dataStatement.executeQuery(new StringBuffer().append("SELECT * FROM _").
                                                      append(siteId).
                                                      append("_page WHERE id = ").
                                                      append(id).
                                                      append(" AND sectionID = ").
                                                      append(sectionId).
                                                      toString());
        while (pageRs.next()) {
          // A page is skipped when fillPage returns null, meaning it has no `_xml` row in the
          // language stored on its page row.
          if ((page = fillPage(pageRs, siteId, pageRs.getString("language"))) != null) {
            list.add(page);
          }
        }

        pageRs.close();

        dataStatement.close();
      }

      rs.close();

      statement.close();

      pages = new Page[list.size()];
      list.toArray(pages);
      return pages;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in findPageForPubDateBySectionMySQL()").
                                  append(e.toString()).toString(), e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Looks up pages through `_xml` rows whose begin_date lies between from and to, both inclusive.
   * The result is an empty array when no row matches.
   */
  public Page[] listPagesInRange(long from, long to, long siteId)
      throws DatabaseException
  {
    Page[] pages = new Page[0];
    ArrayList list = new ArrayList();
    long id = 0L;
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(new StringBuffer().
                                            append("SELECT dataid FROM _").
                                            append(siteId).
                                            append("_xml WHERE ").
                                            append("begin_date BETWEEN ").
                                            append(from).
                                            append(" AND ").
                                            append(to).toString());
      if (rs.next())
      {
        id = rs.getLong("dataid");
        // The first result set and statement are closed and the variables are reused. The closes
        // after the if therefore close the second query's objects on this path, and the original
        // ones when nothing matched.
        rs.close();
        statement.close();

        Page page = null;

        statement = connection.createStatement();
        rs = statement.executeQuery(new StringBuffer().append("SELECT * FROM _").
                                    append(siteId).
                                    append("_page WHERE id = ").
                                    append(id).
                                    toString());
        while (rs.next()) {
          if ((page = fillPage(rs, siteId, rs.getString("language"))) != null) {
            list.add(page);
          }
        }

      }

      rs.close();

      statement.close();

      pages = new Page[list.size()];
      list.toArray(pages);
      return pages;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in findPageBetweenDatesMySQL()").append(
          e.toString()).toString(),
                                  e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Returns every page using the template whose page row language has an `_xml` row. Pages without
   * one are left out.
   */
  public Page[] getPagesByTemplate(long templateId, long siteId)
      throws DatabaseException
  {
    ArrayList list = new ArrayList();
    Page[] pages = new Page[0];
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      ResultSet rs = connection.createStatement().executeQuery(
          new StringBuffer().append("SELECT * FROM _").
          append(siteId).append("_page WHERE ").
          append("templateId = ").
          append(templateId).toString());
      Page page = null;
      while (rs.next()) {
        if ((page = fillPage(rs, siteId, rs.getString("language"))) != null) {
          list.add(page);
        }
      }
      // Closing the statement also closes its result set, so no separate rs.close() is needed.
      rs.getStatement().close();
      pages = new Page[list.size()];
      list.toArray(pages);
      return pages;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in findPagesByTemplateMySQL()").append(e.
          toString()).toString(),
                                  e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Finds pages by page link inside the section with the given section link. Although the join is
   * LEFT, the condition on s.link rejects rows without a matching section, so it acts as an inner
   * join.
   */
  public Page[] findPagesByLink(String pageLink, String sectionLink,
                                long siteId)
      throws DatabaseException
  {
    ArrayList list = new ArrayList();
    String pageTableName = new StringBuffer().append("_").append(siteId).
        append("_page").toString();
    String sectionTableName = new StringBuffer().append("_").append(siteId).
        append("_section").toString();

    // The table names are built before the try because only string building happens there. Both
    // links are bound as parameters.
    String query = new StringBuffer().append("SELECT p.* FROM ").
        append(pageTableName).
        append(" AS p LEFT JOIN ").append(sectionTableName).
        append(" AS s ").append("ON p.sectionId = s.id ").
        append("WHERE ").append("p.link = ? AND ").
        append("s.link = ?").toString();
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      PreparedStatement statement = connection.prepareStatement(query);
      statement.setString(1, pageLink);
      statement.setString(2, sectionLink);
      ResultSet rs = statement.executeQuery();
      while (rs.next()) {
        list.add(fillPage(rs, siteId, rs.getString("language")));
      }
      rs.close();
      statement.close();
    }
    catch (Exception e) {
      // Unlike the other methods, this one does not log, and the message is only the cause's
      // message.
      throw new DatabaseException(e.getMessage(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }

    return (Page[]) list.
        toArray(new Page[list.size()]);
  }

  /**
   * Builds one SQL search over the site's pages. An empty name, section name or author name means
   * no filter on it, and these three must not be null because equals is called on them. Status -1
   * skips the status filter, 0 requires xml status 0, and any other value requires status 1.
   * sortMode 0 to 5 orders by page name, section name, author last name, xml state, xml status or
   * z_index, with ascending choosing ASC or DESC.
   */
  public Page[] searchPages(String name, String sectionName, String authorName,
                            int status, long siteId, int sortMode,
                            boolean ascending)
      throws DatabaseException
  {
    java.util.Vector found = new Vector();
    Page[] pages = new Page[0];
    String direction;
    if (ascending) {
      direction = "ASC";
    }
    else {
      direction = "DESC";
    }
    String query = new StringBuffer().append("SELECT _").
        append(siteId).append("_page.* FROM _").
        append(siteId).append("_page").toString();
    // Each filter appends a fragment starting with " and ", so conditions always begins with "and"
    // at index 1. The sort cases rely on that to cut it off when they need a leading WHERE.
    String conditions = "";

    boolean hasAuthorFilter = false;
    // Only the author name is trimmed. Its pattern is matched against "firstname lastname" from
    // the users table, joined through the `_xml` authorID of the page's `_xml` rows.
    if (!authorName.equals(""))
    {
      String pattern = toSqlPattern(authorName.trim());
      query = new StringBuffer().append(query).append(",users,_").append(siteId).
          append("_xml ").toString();
      // This flag tells the status filter that `_xml` is already in the FROM list, so the table is
      // not listed twice.
      hasAuthorFilter = true;
      conditions = new StringBuffer().append(conditions).append(" and _").
          append(siteId).
          append("_xml.authorID=users.ID and _").append(siteId).
          append(
              "_xml.dataID=_").append(siteId).append(
              "_page.ID and (binary(lower(concat(users.firstname, ' ', users.lastname)))").
          append(" like binary(lower('").
          append(StringEscaper.escape(pattern)).append("')))").toString();
    }
    // The section filter joins `_section` on the page's sectionID and matches the section name the
    // same way. This join is what the sort by section looks for below.
    if (!sectionName.equals(""))
    {
      String pattern = toSqlPattern(sectionName);
      query = new StringBuffer().append(query).append(",_").
          append(siteId).append("_section ").toString();
      conditions = new StringBuffer().append(conditions).append(" and _").
          append(siteId).
          append("_page.sectionID=_").append(siteId).
          append("_section.ID and binary(lower(_").append(siteId).
          append("_section.name)) like binary(lower('").
          append(StringEscaper.escape(pattern)).append("'))").toString();
    }
    if (!name.equals(""))
    {
      String pattern = toSqlPattern(name);
      conditions = new StringBuffer().append(conditions).append(" and binary(lower(_").
          append(siteId).append("_page.name)) like binary(lower('").append(StringEscaper.escape(pattern)).
          append("'))").toString();
    }
    // Both the status filter and the author filter add the same dataID join condition. Repeating
    // it does not change the rows.
    if (status != -1)
    {
      if (!hasAuthorFilter) {
        query = new StringBuffer().append(query).append(",_").append(siteId).
            append("_xml ").toString();
      }
      if (status == 0)
      {
        conditions = new StringBuffer().append(conditions).append(" and _").
            append(siteId).
            append("_xml.status=0 and _").append(siteId).append(
            "_xml.dataID=_").
            append(siteId).append("_page.ID ").toString();
      } else {
        conditions = new StringBuffer().append(conditions).append(" and _").
            append(siteId).
            append("_xml.status=1 and _").append(siteId).append(
            "_xml.dataID=_").
            append(siteId).append("_page.ID ").toString();
      }
    }
    String where;
    switch (sortMode) {
      case 0:
        // Example: conditions " and binary(lower(_7_page.name)) like binary(lower('%news%'))"
        // becomes " where  binary(lower(...". The text after the first "and" is kept.
        if (!conditions.equals(""))
        {
          conditions = new StringBuffer().append(" where ").
              append(conditions.substring(conditions.indexOf("and") + 3)).
              toString();
        }
        query = new StringBuffer().append(query).append(conditions).append(
            " order by binary lower(_").append(siteId).append("_page.name) ").
            append(direction).toString();
        break;
      // Here the WHERE starts with the page-to-section join, so the conditions keep their leading
      // "and". `_section` is added only when the section filter did not add it already.
      case 1:
        if (query.indexOf("_section") == -1) {
          query = new StringBuffer().append(query).append(" ,_").
              append(siteId).append("_section ").toString();
        }
        query = new StringBuffer().append(query).append(" where _").
            append(siteId).append("_page.sectionID=_").
            append(siteId).append("_section.ID ").append(conditions).append(
            " order by binary(_").
            append(siteId).append("_section.name) ").append(direction).
            toString();
        break;
      // The author sort needs `_xml` and users whatever filters ran. It also restricts `_xml` rows
      // to the page's own language, so each page is joined to one language version.
      case 2:
        where = new StringBuffer().append(conditions).append(" and _").append(siteId).
            append("_xml.dataID=_").append(siteId).append("_page.ID ").
            append("AND _").append(siteId).append("_xml.language = _").
            append(siteId).append("_page.language").toString();
        if (query.indexOf("_xml") == -1) {
          query = new StringBuffer().append(query).append(",_").
              append(siteId).append("_xml ").toString();
        }
        if (query.indexOf("users") == -1) {
          query = new StringBuffer().append(query).append(",users ").toString();
        }
        query = new StringBuffer().append(query).append(" where _").
            append(siteId).append("_xml.authorID=users.ID ").append(where).
            append(" order by binary lower(users.lastname) ").append(direction).
            toString();
        break;
      // The state sort requires the `_xml` join in every case. With filters present, their leading
      // "and" is dropped and the join is appended after them; with none, the join alone forms the
      // WHERE.
      case 3:
        if (!conditions.equals(""))
        {
          where = new StringBuffer().append(" WHERE ").
              append(conditions.substring(conditions.indexOf("and") + 3)).
              append(" AND _").append(siteId).append("_xml.dataID=_").
              append(siteId).append("_page.ID").
              toString();
        } else {
          where = new StringBuffer().append(" WHERE _").append(siteId).
              append("_xml.dataID=_").
              append(siteId).append("_page.ID").toString();
        }
        // Limiting `_xml` to the page's language keeps one `_xml` row per page language for the
        // ordering.
        String whereWithLanguage = new StringBuffer().append(where).
            append(" AND _").append(
                siteId).append("_xml.language = _").append(siteId).
            append("_page.language").
            toString();

        if (query.indexOf("_xml") == -1) {
          query = new StringBuffer().append(query).append(",_").
              append(siteId).append("_xml ").toString();
        }
        query = new StringBuffer().append(query).append(whereWithLanguage).
            append(" ORDER BY _").
            append(siteId).append("_xml.state ").append(direction).toString();
        break;
      // Same WHERE building as the state sort, but ordered by `_xml` status.
      case 4:
        if (!conditions.equals(""))
        {
          where = new StringBuffer().append(" WHERE ").
              append(conditions.substring(conditions.indexOf("and") + 3)).
              append(" AND _").append(siteId).append("_xml.dataID=_").
              append(siteId).append("_page.ID").
              toString();
        } else {
          where = new StringBuffer().append(" WHERE _").append(siteId).
              append("_xml.dataID=_").
              append(siteId).append("_page.ID").toString();
        }
        whereWithLanguage = new StringBuffer().append(where).append(" AND _").append(siteId).append("_xml.language = _").
                append(siteId).append("_page.language ").toString();

        if (query.indexOf("_xml") == -1) {
          query = new StringBuffer().append(query).append(",_").
              append(siteId).append("_xml ").toString();
        }
        query = new StringBuffer().append(query).append(whereWithLanguage).append(" ORDER BY _").
                append(siteId).append("_xml.status ").append(direction).toString();
        break;
      // The z_index sort adds no joins of its own; it only turns the conditions into a WHERE when
      // there are any.
      case 5:
        if (!conditions.equals(""))
        {
          conditions = new StringBuffer().append(" WHERE ").
              append(conditions.substring(conditions.indexOf("and") + 3)).
              toString(); }
        query = new StringBuffer().append(query).append(conditions).
            append(" ORDER BY _").
            append(siteId).append("_page.z_index ").append(direction).
            toString();
    }

    // The query built above runs on a plain statement. Only the `_page` columns are selected,
    // which is what fillPage reads from the row.
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(query);
      Page page = null;
      while (rs.next())
      {
        // A page row with sectionID 0 is removed through deletePage, which uses its own
        // connection. Because deletePage removes the page's `_xml` rows, the fillPage call that
        // follows finds none and returns null, so that page is not added to the result.
        if (rs.getLong("sectionID") == 0L) {
          deletePage(rs.getLong("ID"), siteId);
        }
        if ((page = fillPage(rs, siteId, rs.getString("language"))) != null) {
          found.add(page);
        }
      }

      rs.close();

      statement.close();

      pages = new Page[found.size()];
      found.toArray(pages);
      return pages;
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append("Unexpected error occured in findPagesMySQL()").
                                  append(e.toString()).toString(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Rewrites the page row from the given page, then replaces its user and group rights and its
   * visitor access. It returns true or throws DatabaseException.
   */
  public boolean updatePage(Page page, long siteId, long otherId)
      throws DatabaseException
  {
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      int imageFlag = 0;
      if (page.isHasImage()) {
        imageFlag = 1;
      }
      int summaryFlag = 0;
      if (page.isHasSummary()) {
        summaryFlag = 1;
      }
      int newsFlag = 0;
      if (page.isNews()) {
        newsFlag = 1;
      }
      int mainFlag = 0;
      if (page.isMain()) {
        mainFlag = 1;
      }
      int secureFlag = 0;
      if (page.isSecure()) {
        secureFlag = 1;
      }
      int errorFlag = 0;
      if (page.isErrorPage()) {
        errorFlag = 1;
      }
      // The same single-main rule as in createPage. The reset runs before the update, so if this
      // page was already main it is cleared and evicted here, then set back to main=1 by the
      // update below.
      if (mainFlag == 1)
      {
        ResultSet rs = statement.executeQuery(new StringBuffer().append(
            "select * from _").append(siteId).
            append("_page where sectionID=").
            append(page.getParentId()).
            append(" and main=1").toString());
        while (rs.next()) {
          EntityCache.removeEntity(rs.getLong("ID"));
        }
        rs.close();

        statement.executeUpdate(new StringBuffer().append("update _").
                                append(siteId).append("_page set main=0 where sectionID=").
                                append(page.getParentId()).
                                append(" and main=1").toString());
      }
      // The WHERE uses page.getId(). An id without a row updates nothing, and the rights rows
      // below are still written.
      PreparedStatement pageStatement = connection.prepareStatement(new StringBuffer().
          append("UPDATE _").append(siteId).
          append("_page SET sectionID=").
          append(page.getParentId()).
          append(",name=?, link=?, templateID=").append(page.getTemplateID()).
          append(", language=?,").
          append("lastmodified=").append(page.getLastModified()).
          append(",hasimage=").append(imageFlag).
          append(",hassummary=").append(summaryFlag).append(",news=").append(
          newsFlag).append(",main=").
          append(mainFlag).append(", protected = ").append(secureFlag).append(",imageID=").
          append(page.getImageId()).append(",z_index = ?, iserrorpage = ? where ID=").
          append(page.getId()).toString());
      pageStatement.setString(1, page.getName());
      pageStatement.setString(2, page.getLink());
      pageStatement.setString(3, page.getLanguage());
      pageStatement.setInt(4, page.getZIndex());
      pageStatement.setInt(5, errorFlag);
      pageStatement.executeUpdate();

      // The rights are replaced rather than merged. The old rows are deleted first, so entries
      // removed from the page's table disappear and re-added ones do not duplicate.
      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_user_data_right where dataID=").append(page.getId()).
                              toString());
      for (Enumeration userKeys = page.getUserPermissions().keys();
           userKeys.hasMoreElements(); )
      {
        Long userId = (Long)userKeys.nextElement();
        FlagPair userFlags = (FlagPair)page.getUserPermissions().get(userId);

        statement.executeUpdate(new StringBuffer().append("insert into _").
                                append(siteId).append("_user_data_right ( dataID,userID,rightEnabled,rightDisabled) ").
                                append("values (").append(page.getId()).
                                append(",").append(userId.longValue()).
                                append(",").append(userFlags.getAllowed()).
                                append(",").append(userFlags.getDenied()).
                                append(")").toString());
      }

      // Group rights follow the same delete-then-insert order as user rights.
      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_group_data_right where dataID=").append(page.getId()).
                              toString());
      for (Enumeration groupKeys = page.getGroupPermissions().keys();
           groupKeys.hasMoreElements(); )
      {
        Long groupId = (Long)groupKeys.nextElement();
        BitFlags groupFlags = (BitFlags)page.getGroupPermissions().get(groupId);
        statement.executeUpdate(new StringBuffer().append("insert into _").
                                append(siteId).append("_group_data_right ( dataID,groupID,rights) ").
                                append("values (").append(page.getId()).append(",").
                                append(groupId.longValue()).append(",").
                                append(groupFlags.getBits()).append(")").toString());
      }

      statement.close();

      // Visitor access is written after the statement is closed, through the inherited helpers.
      setGroupAccess(page.getId(), siteId, page.getVisitorGroupsIds());

      setVisitorAccess(page.getId(), siteId, page.getVisitorsIds());
      return true;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in updatePageMySQL()").append(e.toString()).
                                  toString(), e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Removes a page and what hangs off it. A site whose errorid points at this page is reset to 0.
   * For each `_xml` row of the page, its cached entities, xml row, content row and the two entity
   * ids are removed; then the page row, index rows whose value is the page id, rights rows,
   * remaining xml rows, the page's entity row and its visitor access go. It returns true or
   * throws.
   */
  public boolean deletePage(long pageId, long siteId)
      throws DatabaseException
  {
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      // The site table carries no site prefix; the row is chosen by the site id.
      ResultSet rs = statement.executeQuery(new StringBuffer().append("SELECT errorid FROM site WHERE id = ").append(siteId).toString());
      if ((rs.next()) && (rs.getLong(1) == pageId)) {
        statement.executeUpdate(new StringBuffer().append("UPDATE site SET errorid = 0 WHERE id = ").append(siteId).toString());
      }
      rs.close();
      long id;
      rs = statement.executeQuery(new StringBuffer().append("select ID,contentID from _").
                                  append(siteId).append("_xml where dataID=").
                                  append(pageId).toString());
      // The rows are deleted through a second statement, so that the loop's result set stays open.
      Statement deletion = connection.createStatement();
      while (rs.next())
      {
        id = rs.getLong("ID");
        long contentId = rs.getLong("contentID");

        EntityCache.removeEntity(id);
        EntityCache.removeEntity(contentId);
        deletion.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                                append("_xml where ID=").append(id).toString());
        // This removes every `_xml` row of the page in the first pass. Later passes use the ids
        // already listed in the result set.
        deletion.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                                append("_xml where dataID=").append(pageId).toString());
        deletion.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                                append("_content where ID=").append(contentId).toString());

        deletion.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                                append("_entity where ID=").append(id).toString());
        deletion.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                                append("_entity where ID=").append(contentId).toString());
      }

      deletion.close();
      rs.close();

      // These deletes also run when the page had no `_xml` rows, so a page without any language
      // version is still removed.
      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_page where ID=").append(pageId).toString());

      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_indexes where value=").append(pageId).
                              toString());

      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_user_data_right where dataID=").append(pageId).
                              toString());

      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_group_data_right where dataID=").append(pageId).
                              toString());

      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_xml where dataID=").append(pageId).toString());
      statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId).
                              append("_entity where ID=").append(pageId).toString());
      statement.close();

      // deleteAccess takes the site id first and the page id second, unlike the other inherited
      // access calls.
      deleteAccess(siteId, pageId);
      return true;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in deletePageMySQL()").append(e.toString()).
                                  toString(), e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * This returns every page of the site. Pages with no _xml row in their own
   * language are skipped.
   */
  public Page[] getPages(long siteId)
      throws DatabaseException
  {
    java.util.Vector found = new Vector();
    Page[] pages = new Page[0];
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      Page page = null;
      // There is no ORDER BY, so the order is whatever the database returns.
      ResultSet rs = statement.executeQuery(new StringBuffer().append("select * from _").
                                            append(siteId).append("_page ").
                                            toString());
      while (rs.next()) {
        if ((page = fillPage(rs, siteId, rs.getString("language"))) != null) {
          found.add(page);
        }
      }

      rs.close();

      statement.close();

      pages = new Page[found.size()];
      found.toArray(pages);
      return pages;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error occured in findAllPagesMySQL()").append(e.toString()).
                                  toString(), e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Returns the page's other language versions followed by the page itself, so the array holds at
   * least one element. Each `_xml` row in another language yields a clone of the page with its
   * xml-derived fields overwritten. For example, a page in "en" with rows for en, de and fr gives
   * the de and fr clones in database order, then the given page.
   */
  public Page[] getPageRealizations(Page page, long siteId)
      throws DatabaseException
  {
    java.util.Vector found = new Vector();
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      // The page id is concatenated and the page's own language is bound, so only rows in other
      // languages return.
      PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("select * from _").
                                            append(siteId).
                                            append("_xml where dataID=").
                                            append(page.getId()).
                                            append(" and language <> ?").
                                            toString());
      statement.setString(1, page.getLanguage());
      ResultSet rs = statement.executeQuery();
      while (rs.next())
      {
        Page languagePage = (Page)page.clone();
        if (languagePage != null)
        {
          // Section, xml id, language, author, dates, status, summary, title and state are taken
          // from the `_xml` row. The other page fields keep whatever the clone holds.
          languagePage.setParentId(page.getParentId());
          languagePage.setXMLID(rs.getLong("ID"));
          languagePage.setLanguage(rs.getString("language"));
          languagePage.setAuthorID(rs.getLong("authorID"));
          languagePage.setPublicationTime(rs.getLong("begin_date"));
          languagePage.setUnpublicationTime(rs.getLong("end_date"));
          languagePage.setLastModified(rs.getLong("last_modified"));
          languagePage.setStatus(rs.getInt("status") == 1);
          languagePage.setSummary(rs.getString("summary"));
          languagePage.setTitle(rs.getString("title"));
          languagePage.setState(rs.getInt("state"));
          found.add(languagePage);
        }
      }
      rs.close();

      statement.close();

      found.add(page);
      Page[] pages = new Page[found.size()];
      found.toArray(pages);
      return pages;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error has been occured in getPageLanguagesMySQL()").
                                  append(e.toString()).toString(), e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Lists a section's pages sorted by lowercased name compared as binary strings. Pages without an
   * `_xml` row in their own language are left out.
   */
  public Page[] listPagesBySection(long sectionId, long siteId)
      throws DatabaseException
  {
    java.util.Vector found = new Vector();
    Page[] pages = new Page[0];
    Connection connection = null;
    try
    {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      Page page = null;
      ResultSet rs = statement.executeQuery(new StringBuffer().append("select * from _").
                                            append(siteId).
                                            append("_page where sectionID=").
                                            append(sectionId).
                                            append(" order by binary lower(name)").
                                            toString());
      while (rs.next()) {
        if ((page = fillPage(rs, siteId, rs.getString("language"))) != null) {
          found.add(page);
        }
      }

      rs.close();

      statement.close();

      pages = new Page[found.size()];
      found.toArray(pages);
      return pages;
    }
    catch (Exception e)
    {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append(
          "Unexpected error has been occured in findSectionPagesMySQL()").
                                  append(e.toString()).toString(), e);
    } finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Requires rs to be on a row that has the page columns read here. It copies them into a new
   * Page, then looks up the `_xml` row for this page and the given language on a second pooled
   * connection. When that row exists, it loads xml fields, user rights, group rights and visitor
   * access and returns the page. When it does not, it returns null.
   */
  private Page fillPage(ResultSet rs, long siteId, String language)
      throws DatabaseException
  {
    Connection connection = null;
    try {
      connection = connections.getConnection();
      java.util.Hashtable userPermissions;
      Page page = new Page();
      page.setId(rs.getLong("ID"));
      page.setParentId(rs.getLong("sectionID"));
      page.setName(rs.getString("name"));
      page.setLink(rs.getString("link"));
      page.setTemplateID(rs.getLong("templateID"));
      // Flags count as true only when the stored value is exactly 1, matching how createPage and
      // updatePage write them.
      page.setHasImage(rs.getInt("hasimage") == 1);
      page.setHasSummary(rs.getInt("hassummary") == 1);
      page.setImageId(rs.getLong("imageID"));
      page.setMain(rs.getInt("main") == 1);
      page.setNews(rs.getInt("news") == 1);
      page.setSecure(rs.getInt("protected") == 1);
      page.setZIndex(rs.getInt("z_index"));
      page.setErrorPage(rs.getInt("iserrorpage") == 1);
      // The language argument, not the row's own column, decides which `_xml` row is matched.
      page.setLanguage(language);
      PreparedStatement xmlStatement = connection.prepareStatement(
          new StringBuffer().
          append("select * from _").append(siteId).
          append("_xml where dataID=").append(page.getId()).
          append(" and language=?").
          toString());
      xmlStatement.setString(1, language);
      ResultSet xmlRs = xmlStatement.executeQuery();
      if (xmlRs.next()) {
        page.setAuthorID(xmlRs.getLong("authorID"));
        page.setXMLID(xmlRs.getLong("ID"));
        page.setPublicationTime(xmlRs.getLong("begin_date"));
        page.setUnpublicationTime(xmlRs.getLong("end_date"));
        // lastmodified is taken from the `_xml` row's last_modified; the page row's lastmodified
        // column is not read here.
        page.setLastModified(xmlRs.getLong("last_modified"));
        page.setStatus(xmlRs.getInt("status") == 1);
        page.setSummary(xmlRs.getString("summary"));
        page.setTitle(xmlRs.getString("title"));
        page.setState(xmlRs.getInt("state"));
        xmlStatement.close();

        userPermissions = new Hashtable();
        Statement statement = connection.createStatement();
        ResultSet userRs = statement.executeQuery(new StringBuffer().
                                                  append("select * from _").append(siteId).
                                                  append("_user_data_right where dataID=").
                                                  append(page.getId()).
                                                  toString());
        // Rebuilds the user map in the form createPage and updatePage write it: Long user id to
        // FlagPair of enabled and disabled bits.
        while (userRs.next())
        {
          FlagPair userFlags = new FlagPair(
              userRs.getLong("rightEnabled"),
              userRs.getLong("rightDisabled"));

          userPermissions.put(new Long(userRs.getLong(
              "userID")), userFlags);
        }
        page.setUserPermissions(userPermissions);

        userRs.close();

        Hashtable groupPermissions = new Hashtable();
        ResultSet groupRs = statement.executeQuery(new StringBuffer().append("select * from _").
                                                   append(siteId).
                                                   append("_group_data_right where dataID=").
                                                   append(page.getId()).toString());
        // Rebuilds the group map: Long group id to BitFlags built from the rights column.
        while (groupRs.next())
        {
          BitFlags groupFlags = new BitFlags(groupRs.getLong("rights"));

          groupPermissions.put(new Long(groupRs.getLong(
              "groupID")), groupFlags);
        }
        page.setGroupPermissions(groupPermissions);

        groupRs.close();

        statement.close();

        // The inherited helpers supply the visitor group and visitor id lists stored with
        // setGroupAccess and setVisitorAccess.
        page.setVisitorGroupsIds(listGroupAccess(page.getId(), siteId));

        page.setVisitorsIds(listVisitorAccess(page.getId(), siteId));
        return page;
      }
      // This close runs only on the path where no `_xml` row was found; the method then falls
      // through to return null.
      xmlStatement.close();
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer().
                                  append("Unexpected error occured in fillPageMySQL()").
                                  append(e.toString()).
                                  toString(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }

    return null;
  }

  // Turns ? and * wildcards into LIKE wildcards; without any, matches the text anywhere
  private String toSqlPattern(String text)
  {
    // An empty string is returned unchanged. Examples: "ne?s*" becomes "ne_s%", and "news" has no
    // wildcard and becomes "%news%".
    if (!text.equals(""))
    {
      boolean hasWildcard = false;
      if (text.indexOf("?") != -1)
      {
        hasWildcard = true;
        // replace already swaps every occurrence, so this loop body and the one below run once.
        while (text.indexOf("?") != -1) {
          text = text.replace('?', '_');
        }
      }
      if (text.indexOf("*") != -1)
      {
        hasWildcard = true;
        while (text.indexOf("*") != -1) {
          text = text.replace('*', '%');
        }
      }
      if (!hasWildcard) {
        text = new StringBuffer().append("%").append(text).append("%").
            toString();
      }
    }
    return text;
  }

  // Copies the page rows into a new table with ids shifted by idOffset; returns the highest new id
  public long copyPageTable(String sourceTable, String targetPrefix,
                         long oldSectionId, long newSectionId, long idOffset)
  {
    // Holds the highest id of the new table and is also returned when the copy fails part way.
    long memoryId = 0L;
    Connection connection = null;
    try {
      connection = connections.getConnection();
      Statement statement = connection.createStatement();
      PageTable pageTable = new PageTable(targetPrefix);
      // IF leaves a zero templateID or imageID at 0 and shifts nonzero ones. With offset 1000, a
      // row with ID 5, templateID 0 and imageID 12 becomes ID 1005, templateID 0 and imageID 1012.
      // The source table name is sourceTable followed by pageTable.suffix(). If the target table
      // already exists, this statement copies nothing and the updates below act on the existing
      // rows.
      statement.executeUpdate(
          new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").
          append(pageTable.getTableName()).append(" ").
          append("SELECT ").append("ID").append(" + ").
          append(idOffset).
          append(" AS ID, ").append("sectionID").append(", ").
          append("name").
          append(", ").append("link").append(", ").append("IF (").append("templateID").
          append(", ").append("templateID").append(" + ").
          append(idOffset).append(", 0) AS templateID, ").append("language").
          append(", ").append("news").append(", ").append("main").
          append(", ").
          append("lastmodified").append(", ").append("hasimage").append(", ").append(
          "hassummary").append(
          ", ").
          append("IF (").append("imageID").append(", ").append("imageID").
          append(" + ").
          append(idOffset).append(", 0) AS imageID, ").append("protected").append(
          ", ").
          append("z_index").append(", ").append("iserrorpage").
          append(" FROM ").append(sourceTable).append(
          pageTable.suffix()).toString());

      // The old section is renamed before the general shift. The shift below excludes
      // newSectionId, so these rows are not shifted a second time. For example, with old 3, new
      // 1003 and offset 1000, rows in section 3 end in 1003.
      statement.executeUpdate(
          new StringBuffer().append("UPDATE ").append(pageTable.getTableName()).
          append(" ").
          append("SET ").append("sectionID").append(" = ").append(newSectionId).
          append(" WHERE ").
          append("sectionID").
          append(" = ").append(oldSectionId).toString());

      // Every other nonzero section id is shifted by the offset, so section 4 becomes 1004 while
      // section 0 stays 0. A row whose original sectionID already equalled newSectionId is also
      // left unshifted.
      statement.executeUpdate(new StringBuffer().append("UPDATE ").append(pageTable.getTableName()).
                              append(" ").
                              append("SET ").append("sectionID").append(" = ").append(
          "sectionID").append(" + ").
                              append(
          idOffset).
                              append(" WHERE ").append("sectionID").
                              append(" != 0 AND ").append("sectionID").
                              append(" != ").append(newSectionId).
                              toString());

      ResultSet rs = statement.executeQuery(
          new StringBuffer().append("SELECT MAX(ID) FROM ").
          append(pageTable.getTableName()).toString());
      // For an empty table MAX(ID) is SQL NULL, which getLong returns as 0, so the result is 0.
      rs.next();
      memoryId = Math.max(memoryId, rs.getLong(1));

      statement.close();

      // copyAccess is passed the old and new section ids rather than page ids.
      copyAccess(oldSectionId, newSectionId);
      return memoryId;
    } catch (Exception e) {
      // Failures are only logged. The method then returns memoryId, which is still 0 unless the
      // failure came after the MAX query.
      Log2.logError(getClass(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }

    return memoryId;
  }

  /**
   * Builds the menu entries for one section's pages in one language. It joins each page row to its
   * `_xml` rows and keeps rows with nonzero status, the given language and an end_date that is 0
   * or later than the current time. The conditions on the `_xml` columns reject rows without a
   * match, so the LEFT JOIN acts as an inner join here.
   */
  public ArrayList listPageNames(long siteId, long sectionId, String language)
      throws DatabaseException
  {
    ArrayList list = new ArrayList();
    Connection connection = null;
    try {
      connection = connections.getConnection();
      // The NameKeeper instances supply the prefixed table names used for every column reference
      // and label in the query and in the reads below.
      NameKeeper xmlTable = new net.fenlenex.cms.base.XmlService.
          XmlTable(new StringBuffer().append("_").append(siteId).append("_").
                   toString());
      NameKeeper pageTable = new PageTable(new StringBuffer().append("_").append(siteId).
                                           append("_").
                                           toString());
      // The current time is fixed into the SQL when it is built, and end_date 0 passes the
      // end-date test. Only the language is bound as a parameter.
      String query = new StringBuffer().append(
          "SELECT ").append(pageTable.getTableName()).append(".").
          append("ID").
          append(", ").append(xmlTable.getTableName()).append(".").append("realname").
          append(", ").
          append(pageTable.getTableName()).append(".").append("link").
          append(", ")
          .append(pageTable.getTableName()).append(".").append("z_index").
          append(
          ", ").
          append(pageTable.getTableName()).append(".").append("main").
          append(", ").
          append(xmlTable.getTableName()).append(".").append("language")
          .
          append(", ").
          append(xmlTable.getTableName()).append(".").append("summary").
          append(
          ", ").
          append(xmlTable.getTableName()).append(".").append("begin_date")
          .
          append(", ").
          append(xmlTable.getTableName()).append(".").append("title").
          append(", ").
          append(pageTable.getTableName()).append(".").append("imageID").
          append(
          ", ").append(pageTable.getTableName()).append(".").append("hasimage").
          append(
          ", ").append(pageTable.getTableName()).append(".").append(
          "hassummary").append(" FROM ")
          .append(pageTable.getTableName()).append(" LEFT JOIN ").
          append(
          xmlTable.getTableName()).append(" ON ").append(pageTable.
          getTableName()).
          append(".").append("ID").
          append(" = ").append(xmlTable.getTableName()).append(".").append("dataID")
          .
          append(" WHERE ").append(pageTable.getTableName()).append(".").
          append("sectionID").append(" = ").append(sectionId)
          .append(" AND ").
          append(xmlTable.getTableName()).append(".").append("status")
          .
          append(" != 0 AND ").append("((").append(xmlTable.getTableName()).append(".").
          append("state").append(" | ").append(40)
          .append(") != 0) AND ").
          append(xmlTable.getTableName()).append(".").append("language")
          .
          append(" = ? AND ").
          append("(").append(xmlTable.getTableName()).append(".").append("end_date").append(" = 0").
          append(" OR ").append(xmlTable.getTableName()).append(
          ".").append("end_date").append(" > ").append(System.
          currentTimeMillis()).append(")")
          .toString();

      PreparedStatement statement = connection.prepareStatement(query);
      statement.setString(1, language);
      ResultSet rs = statement.executeQuery();

      while (rs.next()) {
        // The menu name comes from `_xml` realname, the index flag is the page's main column, and
        // entries from this method are never sections.
        ElementForMenuBean bean = new ElementForMenuBean();
        bean.setId(rs.getLong(new StringBuffer().append(pageTable.getTableName()).append(".").
                              append("ID").toString()));
        bean.setName(rs.getString(new StringBuffer().append(xmlTable.getTableName()).append(".").
                                  append("realname").toString()));
        bean.setLink(rs.getString(new StringBuffer().append(pageTable.getTableName()).append(".").
                                  append("link").toString()));
        bean.setSection(false);
        // main is treated as set when nonzero here, while fillPage accepts only 1.
        bean.setIndex(rs.getInt(new StringBuffer().append(pageTable.
                                                              getTableName()).append(".").
                                    append("main").toString()) != 0);

        bean.setZIndex(rs.getInt(new StringBuffer().append(pageTable.
                                                              getTableName()).append(".").
                                    append("z_index").toString()));

        bean.setSummary(rs.getString(new StringBuffer().append(xmlTable.
            getTableName()).append(".").append("summary").toString()));

        bean.setPublishDate(rs.getLong(new StringBuffer().append(xmlTable.
            getTableName()).append(".").
                                       append("begin_date").toString()));

        bean.setImage(rs.getBoolean(new StringBuffer().append(pageTable.
            getTableName()).append(".").append("hasimage").toString()));

        bean.setImageId(rs.getLong(new StringBuffer().append(pageTable.
                                                                 getTableName()).append(".").
                                       append("imageID").toString()));

        bean.setHasSummary(rs.getBoolean(new StringBuffer().append(pageTable.
            getTableName()).append(".").append("hassummary").toString()));

        bean.setTitle(rs.getString(new StringBuffer().append(xmlTable.
            getTableName()).append(".").append("title").toString()));
        list.add(bean);
      }
      rs.close();
      statement.close();

      return list;
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }
  }

  /**
   * Builds menu entries for pages of the whole site in one language. It keeps `_xml` rows with
   * nonzero status, the bit with value 8 set in state, the given language and an end_date that is
   * 0 or still in the future. Unlike listPageNames, it also fills the parent section id and the
   * news flag.
   */
  public ArrayList listPagesOf(long siteId, String language)
      throws DatabaseException
  {
    ArrayList list = new ArrayList();
    Connection connection = null;
    try {
      connection = connections.getConnection();
      NameKeeper xmlTable = new net.fenlenex.cms.base.XmlService.
          XmlTable(new StringBuffer().append("_").append(siteId).append("_").
                   toString());
      NameKeeper pageTable = new PageTable(new StringBuffer().append("_").append(siteId).
                                           append("_").
                                           toString());
      // Here the state test requires the bit with value 8 to be set. The same time and language
      // rules as listPageNames apply, with only the language bound.
      String query = new StringBuffer().append(
          "SELECT ").append(pageTable.getTableName()).append(".").
          append("ID").
          append(", ").append(pageTable.getTableName()).append(".").append("sectionID").
          append(", ").
          append(xmlTable.getTableName()).append(".").append("realname").
          append(", ")
          .append(pageTable.getTableName()).append(".").append("link").
          append(
          ", ").
          append(pageTable.getTableName()).append(".").append("z_index").
          append(
          ", ").
          append(pageTable.getTableName()).append(".").append("main").
          append(", ").
          append(xmlTable.getTableName()).append(".").append("language")
          .
          append(", ").
          append(xmlTable.getTableName()).append(".").append("summary").
          append(
          ", ").
          append(xmlTable.getTableName()).append(".").append("begin_date")
          .
          append(", ").
          append(xmlTable.getTableName()).append(".").append("title").
          append(", ").
          append(pageTable.getTableName()).append(".").append("imageID").
          append(
          ", ").append(pageTable.getTableName()).append(".").append("hasimage").
          append(
          ", ").
          append(pageTable.getTableName()).append(".").append("news").
          append(
          ", ").append(pageTable.getTableName()).append(".").append(
          "hassummary").append(" FROM ")
          .append(pageTable.getTableName()).append(" LEFT JOIN ").
          append(
          xmlTable.getTableName()).append(" ON ").append(pageTable.
          getTableName()).
          append(".").append("ID").
          append(" = ").append(xmlTable.getTableName()).append(".").append("dataID")
          .
          append(" WHERE ").append(xmlTable.getTableName()).append(".").
          append("status").append(" != 0 AND ").
          append("((").append(xmlTable.getTableName()).append(".").append("state").
          append(" & ").append(8).
          append(") = ").append(8).append(") AND ").append(xmlTable.getTableName()).append(".").
          append("language").append(" = ? AND ").
          append("(").append(xmlTable.getTableName()).append(".").
          append("end_date").append(" = 0").append(" OR ").
          append(xmlTable.getTableName()).append(".").append("end_date").
          append(" > ").
          append(System.currentTimeMillis()).append(")").toString();

      PreparedStatement statement = connection.prepareStatement(query);
      statement.setString(1, language);
      ResultSet rs = statement.executeQuery();

      while (rs.next()) {
        ElementForMenuBean bean = new ElementForMenuBean();
        bean.setId(rs.getLong(new StringBuffer().append(pageTable.getTableName()).append(".").
                              append("ID").toString()));
        bean.setName(rs.getString(new StringBuffer().append(xmlTable.
            getTableName()).append(".").
                                  append("realname").toString()));
        // The entry's parent id is the page's section id, so callers can group the site-wide list
        // by section.
        bean.setParentId(rs.getLong(new StringBuffer().append(pageTable.getTableName()).append(".").
                                    append("sectionID").toString()));

        bean.setLink(rs.getString(new StringBuffer().append(pageTable.
                                                              getTableName()).append(".").
                                  append("link").toString()));
        bean.setSection(false);
        bean.setIndex(rs.getInt(new StringBuffer().append(pageTable.
                                                              getTableName()).append(".").
                                    append("main").toString()) != 0);

        bean.setZIndex(rs.getInt(new StringBuffer().append(pageTable.
                                                              getTableName()).append(".").
                                    append("z_index").toString()));

        bean.setSummary(rs.getString(new StringBuffer().append(xmlTable.
            getTableName()).append(".").append("summary").toString()));

        bean.setPublishDate(rs.getLong(new StringBuffer().append(xmlTable.
            getTableName()).append(".").
                                       append("begin_date").toString()));

        bean.setImage(rs.getBoolean(new StringBuffer().append(pageTable.
            getTableName()).append(".").append("hasimage").toString()));

        bean.setImageId(rs.getLong(new StringBuffer().append(pageTable.
                                                                 getTableName()).append(".").
                                   append("imageID").toString()));
        bean.setTitle(rs.getString(new StringBuffer().append(xmlTable.
            getTableName()).append(".").append("title").toString()));

        bean.setHasSummary(rs.getBoolean(new StringBuffer().append(pageTable.
            getTableName()).append(".").append("hassummary").toString()));

        // news is read with getBoolean, as hasimage and hassummary are, instead of the "== 1" test
        // fillPage uses.
        bean.setNews(rs.getBoolean(new StringBuffer().append(pageTable.
            getTableName()).append(".").append("news").toString()));
        list.add(bean);
      }
      rs.close();
      statement.close();

      return list;
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      // The message is only the cause's toString, without the method name used by most other
      // methods.
      throw new DatabaseException(e.toString(), e);
    }
    finally {
      connections.releaseConnection(connection);
    }
  }
}
