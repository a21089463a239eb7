/*
 * Keeps sites in MySQL: each site gets its own set of tables whose names start with "_<id>_", plus
 * rows in the shared site, users, history and history_backup tables. The first createSite builds
 * the per-site tables in one batch, then inserts the site row, its rights and its root section.
 * fillSite turns a site row into a Site and reads that site's rights tables, languages and visitor
 * access. The second createSite clones an existing site and shifts copied ids by a computed offset
 * while it holds a lock on GlobalIdGenerator.class. Methods borrow a pooled connection and release
 * it in finally, and they wrap most errors in DatabaseException.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.FileUtil;
import net.fenlenex.cms.base.PageService;
import net.fenlenex.cms.base.SiteService;
import net.fenlenex.cms.base.TemplateService;
import net.fenlenex.cms.base.UserManager;
import net.fenlenex.cms.base.VisitorService.VisitorTable;
import net.fenlenex.cms.base.VisitorsGroupService.VisitorsGroupTable;
import net.fenlenex.cms.base.VisitorsGroupService.VisitorsOfGroupTable;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.RealizationDeleteException;
import net.fenlenex.cms.base.exception.SiteLanguageExistsException;
import net.fenlenex.cms.base.dao.mysql.VisitorDao;
import net.fenlenex.cms.base.dao.mysql.VisitorSiteAreaDao;
import net.fenlenex.cms.base.dao.mysql.VisitorsGroupStore;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Calls dropAccessTables, createAccessTables, copyAccess, listGroupAccess and listVisitorAccess
 * through this. None of them is declared in this class, so they are inherited from
 * VisitorSiteAreaDao or a class above it. Site rows and per-site tables are tied together only by
 * the id prefix in table names.
 */
public class SiteDao extends VisitorSiteAreaDao implements SiteService {

  /**
   * Pool singleton shared by every method here. Each method takes its own connection and hands it
   * back in finally, so a connection is never held across calls.
   */
  private ConnectionPool connectionPool = ConnectionPool.getInstance();

  /**
   * Creates a brand-new site. It takes a fresh id from GlobalIdGenerator, builds
   * every "_<id>_*" table, inserts the site row, its rights and its root section, and returns the
   * same Site with its id set.
   */
  public Site createSite(Site site) throws DatabaseException {

    // These start as null, so the finally block can release whatever connection was obtained, even
    // when the pool call itself throws.
    Connection con = null;
    PreparedStatement preparedStatement = null;
    Statement stmt = null;
    try {
      con = connectionPool.getConnection();
      // The same scrollable, updatable statement carries the whole DDL batch and later runs the
      // users update and the permission inserts. It is closed only on the success path.
      stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

      // The id is drawn before any table exists and is set on the Site at once. Later statements
      // that use site.getId() therefore match siteId; with id 1042 every table becomes
      // "_1042_<name>".
      long siteId = GlobalIdGenerator.nextId(con);
      site.setId(siteId);

      // The caller's auto-commit mode is saved here and restored right after the batch commits.
      // The statements that follow then run in that restored mode.
      boolean ac = con.getAutoCommit();
      con.setAutoCommit(false);

      // Each per-site name is dropped first, so a table left over under the same prefix cannot
      // make the matching CREATE TABLE below fail on an existing name.
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_entity");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_group_of_user");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_user_group");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_section");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_section_reallang");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_section_backup");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_page");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_page_backup");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_template");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_template_backup");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_xsl");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_xsl_backup");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_xml");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_xml_backup");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_content");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_content_backup");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_user_data_right");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_group_data_right");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_reallang");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_references");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_references_date");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_indexes");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_file");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_inbox");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_sentbox");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_statistics");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_path");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_locale");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_via");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_style");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_module");
      stmt.addBatch("DROP TABLE IF EXISTS _" + siteId + "_useable");

      // The visitor table names come from the table classes, not from a literal here. Whatever
      // name those classes build from the "_<id>_" prefix is the one dropped.
      VisitorTable visitor = new VisitorTable(new StringBuffer().append("_").append(siteId).append("_").toString());
      stmt.addBatch("DROP TABLE IF EXISTS " + visitor.getTableName());

      VisitorsGroupTable visitorsGroup = new VisitorsGroupTable(new StringBuffer().append("_").append(siteId).append("_").toString());
      stmt.addBatch("DROP TABLE IF EXISTS " + visitorsGroup.getTableName());

      VisitorsOfGroupTable visitorsOfGroup = new VisitorsOfGroupTable(new StringBuffer().append("_").append(siteId).append("_").toString());
      stmt.addBatch("DROP TABLE IF EXISTS " + visitorsOfGroup.getTableName());

      // The entity table maps an id to the kind of thing it names. The insert at the end of this
      // batch registers the site's own id with the kind 'site'.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_entity (ID bigint unsigned not null,")
        .append("table_name  varchar(100), primary key(ID))").toString());

      // Group rows carry a parentID and a rights mask. Members are linked to groups through the
      // user_group table created next.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_group_of_user (ID bigint UNSIGNED,")
        .append("parentID bigint UNSIGNED,rights bigint,name varchar(100),")
        .append("notes varchar(255) default '',Index (ID)").append(")").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_user_group(groupID  bigint UNSIGNED,")
        .append("userID bigint UNSIGNED,Index (groupID,userID)").append(")").toString());

      // sectionID points to a section's parent. The root section inserted at the end of this
      // method has ID equal to the site id and sectionID 0.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_section(ID bigint UNSIGNED, sectionID bigint UNSIGNED,")
        .append("name varchar(200), link VARCHAR(100) default '', status int, ")
        .append("adminID bigint UNSIGNED, ")
        .append("`protected` tinyint(1) unsigned NOT NULL default 0, ")
        .append("`z_index` tinyint(3) unsigned NOT NULL default 0, ")
        .append("Index (ID)").append(")").toString());

      // Holds a per-language display name for each section. deleteSiteLanguage refuses to remove a
      // language that still appears here.
      stmt.addBatch(new StringBuffer()
        .append("CREATE TABLE `_").append(siteId).append("_section_reallang` (")
        .append(" `sectionid` bigint(20) default 0,")
        .append(" `language` varchar(10) default '',")
        .append(" `name` varchar(200) default 'noname'")
        .append(") ENGINE=MyISAM;").toString());

      // Each backup table repeats its live table's columns and adds date_of_backup and userID to
      // record when and by whom a copy was made.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_section_backup(ID bigint UNSIGNED, sectionID bigint UNSIGNED,")
        .append("name varchar(200), link VARCHAR(100) default '', status int, ")
        .append("adminID bigint UNSIGNED, ")
        .append("date_of_backup bigint UNSIGNED, userID bigint UNSIGNED, ")
        .append("`protected` tinyint(1) unsigned NOT NULL default 0, ")
        .append("`z_index` tinyint(3) unsigned NOT NULL default 0, ")
        .append("Index (ID))").toString());

      // Page rows point to their section through sectionID and to their template through
      // templateID, and each row carries a language.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_page( ID bigint UNSIGNED, sectionID bigint UNSIGNED,")
        .append("name varchar(100), link VARCHAR(100) default '', ")
        .append("templateID bigint UNSIGNED,")
        .append("language varchar(10), news int, main int,")
        .append("lastmodified bigint default 0,")
        .append("hasimage int DEFAULT 0, ")
        .append("hassummary int DEFAULT 0, ")
        .append("imageID bigint UNSIGNED DEFAULT 0,")
        .append("`protected` tinyint(1) unsigned NOT NULL default 0, ")
        .append("`z_index` tinyint(3) unsigned NOT NULL default 0,")
        .append("`iserrorpage` tinyint(1) unsigned NOT NULL default 0,").append("Index (ID) )").toString());

      // Unlike the live page table, the backup also has a state column, and its hassummary column
      // is a tinyint rather than an int.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_page_backup(ID bigint UNSIGNED, sectionID bigint UNSIGNED,")
        .append("name varchar(100), link VARCHAR(100) default '', ")
        .append("templateID bigint UNSIGNED,")
        .append("language varchar(10), news int, main int,")
        .append("lastmodified bigint , hasimage int DEFAULT 0, hassummary")
        .append(" tinyint DEFAULT 0, imageID bigint UNSIGNED DEFAULT 0, ")
        .append("date_of_backup bigint UNSIGNED,")
        .append("userID bigint UNSIGNED, ")
        .append("`protected` tinyint(1) unsigned NOT NULL default 0, ")
        .append("`z_index` tinyint(3) unsigned NOT NULL default 0, ")
        .append("`iserrorpage` tinyint(1) unsigned NOT NULL default 0,")
        .append("`state` int,")
        .append("Index (ID))").toString());

      // parent defaults to 0, which gives templates that are not derived from another template a
      // fixed value.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_template(ID bigint UNSIGNED, language varchar(10),")
        .append("name varchar(125),")
        .append("parent bigint unsigned not null default 0, ")
        .append("Index (ID)")
        .append(")").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_template_backup(ID bigint UNSIGNED, language varchar(10),")
        .append("name varchar(125),")
        .append("date_of_backup bigint UNSIGNED,")
        .append("userID bigint UNSIGNED, ")
        .append("parent bigint unsigned not null default 0, ")
        .append("Index (ID))").toString());

      // Each xsl row refers to a content row and an xml row by id and carries a draft flag that
      // defaults to 1.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_xsl (ID bigint UNSIGNED, contentID bigint UNSIGNED,")
        .append("language varchar(10),dataID bigint UNSIGNED, xmlID bigint UNSIGNED,")
        .append("authorID bigint(20) default NULL,")
        .append("notes varchar(255) default '',draft tinyint default 1,")
        .append("last_modified bigint UNSIGNED, Index (ID)").append(")").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_xsl_backup(ID bigint UNSIGNED,")
        .append("contentID bigint UNSIGNED,language varchar(10),dataID ")
        .append("bigint UNSIGNED,xmlID bigint UNSIGNED,")
        .append("authorID bigint(20) default NULL, ")
        .append("notes varchar(255) default '',draft tinyint default 1,")
        .append(" last_modified bigint UNSIGNED,")
        .append("date_of_backup bigint UNSIGNED, userID bigint UNSIGNED, Index (ID))").toString());

      // deleteSiteLanguage checks this table's language column, so a language still used by any
      // xml row cannot be removed.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_xml(ID bigint UNSIGNED, contentID bigint UNSIGNED,")
        .append("language varchar(10),dataID bigint UNSIGNED,")
        .append("authorID bigint UNSIGNED,")
        .append("state int default 1, status int,")
        .append("begin_date bigint , end_date bigint,")
        .append("summary blob DEFAULT '',").append("title varchar(200) DEFAULT '',")
        .append("last_modified bigint UNSIGNED,")
        .append("realname varchar(100) default 'noname', ")
        .append("shadowPageId bigint unsigned not null default 0, ")
        .append(" Index (ID))").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_xml_backup (ID bigint UNSIGNED, contentID bigint UNSIGNED,")
        .append("language varchar(10),dataID bigint UNSIGNED,")
        .append("state int, status int,")
        .append("begin_date bigint , end_date bigint,")
        .append("authorID bigint UNSIGNED,")
        .append("summary blob DEFAULT '',")
        .append("title varchar(200) DEFAULT '',")
        .append("last_modified bigint UNSIGNED,")
        .append("date_of_backup bigint UNSIGNED,")
        .append("userID bigint UNSIGNED, ")
        .append("realname varchar(100) default 'noname', ")
        .append("shadowPageId bigint unsigned not null default 0, ")
        .append("Index (ID))").toString());

      // Content bodies are stored as longblob keyed by ID. Other tables refer to them through
      // contentID.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_content(ID bigint UNSIGNED,text longblob,index (ID))")
        .toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_content_backup(ID bigint UNSIGNED,text longblob,")
        .append("date_of_backup bigint UNSIGNED, userID bigint UNSIGNED,index (ID))").toString());

      // A single language column lists the languages the site is realized in. addSiteLanguage and
      // deleteSiteLanguage write it, and loadSiteLanguages reads it by column position 1.
      stmt.addBatch(new StringBuffer()
        .append("CREATE TABLE `_").append(siteId).append("_reallang` (")
        .append(" `language` varchar(10) NOT NULL default '') ENGINE=MyISAM;")
        .toString());

      // Per user, an allowed mask and a denied mask for one data item. The site's own rights use
      // dataID equal to the site id, both here and in fillSite and updateSite.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_user_data_right( dataID bigint UNSIGNED,")
        .append("userID bigint UNSIGNED, rightEnabled bigint DEFAULT 0, rightDisabled bigint DEFAULT 0)")
        .toString());

      // Groups get a single rights mask per data item instead of the allowed and denied pair that
      // users have.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_group_data_right ( dataID bigint UNSIGNED,")
        .append("groupID bigint UNSIGNED, rights bigint DEFAULT 0)").toString());

      // The only per-site table here besides statistics, locale, path, via and style that gets its
      // ids from auto_increment instead of the global generator.
      stmt.addBatch(new StringBuffer()
        .append("CREATE TABLE `_").append(siteId).append("_references` (")
        .append("`id` bigint unsigned primary key auto_increment,")
        .append("`contentId` bigint(20) unsigned default 0,")
        .append("`pageId` bigint(20) unsigned default 0,")
        .append("`start` bigint(20) unsigned default NULL,")
        .append("`end` bigint(20) unsigned default NULL,")
        .append("`start2` bigint(20) unsigned default NULL,")
        .append("`end2` bigint(20) unsigned default NULL,")
        .append("`urlStart` bigint(20) unsigned default NULL,")
        .append("`urlEnd` bigint(20) unsigned default NULL,")
        .append("`url` varchar(200) default '')").toString());

      // Pairs a data id with a date value, with no index.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_references_date ( dataID bigint UNSIGNED,")
        .append("date  bigint UNSIGNED)").toString());

      // Both key_string and value are indexed, so lookups can go in either direction.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_indexes ( key_string varchar(100), value varchar(255),")
        .append("index  (key_string), index (value))").toString());

      // File rows keep a display name, the stored filename, a type and a sectionID tying each file
      // to a section.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_file( ID bigint UNSIGNED,name varchar(200) default '',")
        .append("filename varchar(200) default '',type varchar(255) default 'unknown',")
        .append("system tinyint default 0,date bigint unsigned default 0,")
        .append("size int default 0,sectionID bigint UNSIGNED, index(ID))").toString());

      // The inbox and the sentbox have the same columns, including a read_sign flag next to
      // status.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_inbox (ID bigint UNSIGNED,date bigint,authorID bigint UNSIGNED,")
        .append("receiverID bigint UNSIGNED,subject varchar(200),status tinyint,message ")
        .append("mediumblob,read_sign tinyint,index(ID))").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_sentbox (ID bigint UNSIGNED,date bigint,authorID bigint UNSIGNED,")
        .append("receiverID bigint UNSIGNED,subject varchar(200),status tinyint,message ")
        .append("mediumblob,read_sign tinyint,index(ID))").toString());

      // One auto-numbered row per recorded visit. The locale, path and via tables below point back
      // to it through statID.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_statistics(ID bigint UNSIGNED primary key auto_increment,")
        .append("browser varchar(200) default '',version varchar(100) default '',")
        .append("os varchar(100) default '',remotehost varchar(200) default '', startusetime bigint UNSIGNED,")
        .append("stopusetime bigint UNSIGNED,date bigint UNSIGNED,")
        .append("robotname varchar(255) default '',referer varchar(255) default '')").toString());

      // locale, path and via share one shape: an auto id, the statID of the visit and a text
      // value.
      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_locale (ID bigint UNSIGNED primary key auto_increment,")
        .append("statID bigint UNSIGNED,text varchar(255) default '')").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_path (ID bigint UNSIGNED primary key auto_increment,")
        .append("statID bigint UNSIGNED,text varchar(255) default '')").toString());

      stmt.addBatch(new StringBuffer()
        .append("create table _").append(siteId).append("_via (ID bigint UNSIGNED primary key auto_increment,")
        .append("statID bigint UNSIGNED,text varchar(255) default '')").toString());

      // Module rows store their body as a longblob plus a main_class string.
      stmt.addBatch(new StringBuffer()
        .append("CREATE TABLE  _").append(siteId).append("_module (ID bigint(20) UNSIGNED default NULL,")
        .append(" type varchar(50) default NULL,")
        .append(" name varchar(200) default NULL,")
        .append(" content longblob,")
        .append(" authorId bigint(20) unsigned default NULL,")
        .append(" date bigint(20) default 0,")
        .append(" main_class varchar(255) default '', ")
        .append(" KEY `ID` (`ID`))").toString());

      // Each style column has its own default, so a row inserted with only a name gets a complete
      // set of values.
      stmt.addBatch(new StringBuffer()
        .append("Create table  _").append(siteId).append("_style (ID bigint UNSIGNED primary key auto_increment,")
        .append("name varchar(100) default '',mouseOffFontColor varchar (30) default '0089c9',")
        .append("mouseOffBgColor  varchar (30) default 'efefef',mouseOnFontColor varchar (30) default '8c8c8c',")
        .append("mouseOnBgColor varchar (30) default 'e0e0e0',borderColor  varchar (30) default 'FFFFFF',")
        .append("fontSize int default 10, fontStyle varchar (30) default 'normal',")
        .append("fontWeight varchar (30) default 'normal', fontName varchar (30) default 'Verdana, Arial',")
        .append("menuItemPadding int default 4, subMenuImage varchar (30) default '',")
        .append("border3d varchar (30) default '',high3dColor varchar (30) default '666666',")
        .append("low3dColor varchar (30) default '3333FF', currentFontColor varchar (30) default '0000FF',")
        .append("currentBgColor varchar (30) default 'FF1200', topBarImage varchar (30) default '',")
        .append("headerFontColor varchar (30) default '011001', headerBgColor varchar (30) default '100110')").toString());

      // Pairs an assignableID with a useableID, both defaulting to 0.
      stmt.addBatch(new StringBuffer()
        .append("CREATE TABLE `_").append(siteId).append("_useable` (")
        .append("`assignableID` bigint(20) unsigned NOT NULL default 0,")
        .append("`useableID` bigint(20) unsigned NOT NULL default 0")
        .append(") ENGINE=MyISAM;").toString());

      // This is the last statement in the batch, so the site's entity row is written only after
      // every table has been queued.
      stmt.addBatch("insert into _" + siteId + "_entity values ("
        + siteId + ",'site')");

      //save created site

      stmt.executeBatch();
      // The drops, creates and entity insert all run as one executeBatch and are then committed
      // before the statements that follow.
      con.commit();
      // Restoring the saved mode here means the later inserts run in whatever mode the pooled
      // connection had before.
      con.setAutoCommit(ac);

      // Creates the visitor and visitor group tables where they are missing, and the access tables
      // anew, before the site row exists.
      VisitorDao visitorDao = new VisitorDao();
      visitorDao.createVisitorTable(siteId);

      VisitorsGroupStore visitorsGroupManager = new VisitorsGroupStore();
      visitorsGroupManager.createGroupTables(siteId);

      this.dropAccessTables(siteId);
      this.createAccessTables(siteId);

      // The site row goes in only after its tables exist. Columns such as path and on_email are
      // not listed in this insert.
      preparedStatement = con.prepareStatement("INSERT INTO site " +
        "(ID, name, url, adminID, skin, language, system_language, " +
        "smtphost, smtpport, smtplogin, smtppass, editor, errorid, sslProtection) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      preparedStatement.setLong(1, siteId);
      preparedStatement.setString(2, site.getName());
      preparedStatement.setString(3, site.getURL());
      preparedStatement.setLong(4, site.getAdminID());
      preparedStatement.setString(5, site.getSkin());
      preparedStatement.setString(6, site.getLanguage());
      preparedStatement.setString(7, site.getSystem_language());
      preparedStatement.setString(8, site.getSmtphost());
      preparedStatement.setInt(9, site.getSmtpport());
      preparedStatement.setString(10, site.getSmtplogin());
      preparedStatement.setString(11, site.getSmtppass());
      preparedStatement.setInt(12, site.getEditor());
      preparedStatement.setLong(13, site.getErrorPageId());
      // The flag is stored as 1 or 0. fillSite reads 0 back as false and any other value as true.
      preparedStatement.setInt(14, site.isSSLRealmProtected() ? 1 : 0);
      preparedStatement.executeUpdate();
      preparedStatement.close();

      // A failed directory creation is only logged and does not abort the method. The site row is
      // already in place.
      boolean createSiteDir = FileUtil.createSiteDir(siteId);
      if (!createSiteDir) {
        Log2.logRoot(new StringBuffer().append("Can't create site section for site with id=")
          .append(siteId).toString());
      }

      // Links the admin user to the new site. updateSite moves this link when the admin changes,
      // and deleteSite removes users by this siteID.
      stmt.executeUpdate(new StringBuffer().append("UPDATE users SET siteID = ").append(siteId)
        .append(" WHERE id=").append(site.getAdminID()).toString());

      // One user_data_right row per entry, keyed by dataID equal to the site id. Keys must be Long
      // and values FlagPair; any other type throws ClassCastException, which the catch below
      // wraps.
      Enumeration keys = site.getUserPermissions().keys();
      while (keys.hasMoreElements()) {
        Long userIDL = (Long) keys.nextElement();
        FlagPair flags = (FlagPair) site.getUserPermissions().get(userIDL);
        String insRight = new StringBuffer().append("insert into _").append(siteId)
          .append("_user_data_right ( dataID,userID,rightEnabled,rightDisabled) ")
          .append("values (").append(site.getId()).append(",")
          .append(userIDL.longValue()).append(",")
          .append(flags.getAllowed()).append(",")
          .append(flags.getDenied()).append(")").toString();

        stmt.executeUpdate(insRight);
      }

      // Same pattern for group rights, where each value must be a BitFlags whose bits become the
      // single rights column.
      Enumeration keysG = site.getGroupPermissions().keys();
      while (keysG.hasMoreElements()) {
        Long groupIDL = (Long) keysG.nextElement();
        BitFlags groupFlags = (BitFlags) site.getGroupPermissions().get(groupIDL);
        String insRight = new StringBuffer().append("insert into _").append(siteId)
          .append("_group_data_right ( dataID,groupID,rights) ")
          .append("values (").append(site.getId()).append(",")
          .append(groupIDL.longValue()).append(",")
          .append(groupFlags.getBits()).append(")").toString();

        stmt.executeUpdate(insRight);
      }

      // Root section: ID is the site id, parent 0 and status 1. The name and URL are bound as
      // parameters, while the numeric ids are concatenated into the SQL.
      preparedStatement = con.prepareStatement(
        new StringBuffer().append("insert into _").append(siteId).append("_section ")
        .append("( ID, sectionID, name, status, adminID, link)")
        .append("values (").append(siteId).append(",0,?,1,")
        .append(site.getAdminID()).append(", ?)").toString());

      preparedStatement.setString(1, site.getName());
      preparedStatement.setString(2, site.getURL());
      preparedStatement.executeUpdate();
      preparedStatement.close();

      stmt.close();

      // The caller gets back the same Site object it passed in, now carrying the generated id.
      return site;
    } catch (final Exception e) {
      // Any failure, whether from SQL, the permission casts or the file step, is logged and
      // rethrown as DatabaseException with the original kept as the cause.
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in CreateSiteMySQL")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
  }

  /**
   * Checks for the language first, then inserts it. If "de" already exists,
   * SiteLanguageExistsException is thrown. Otherwise one row is added and the in-memory Site is
   * given the language as well.
   */
  public Site addSiteLanguage(final Site site, final String language) throws DatabaseException, SiteLanguageExistsException {
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      PreparedStatement stmt = conn.prepareStatement(new StringBuffer()
        .append("SELECT * FROM _")
        .append(site.getId())
        .append("_reallang")
        .append(" WHERE language = ?").toString());
      stmt.setString(1, language);

      final ResultSet rs = stmt.executeQuery();
      // A single matching row is enough to refuse. The result set and statement are closed before
      // throwing, since the catch does not close them.
      if (rs.next()) {
        rs.close();
        stmt.close();
        // The catch below hands this one on as it is, so callers can tell it from a database
        // error.
        throw new SiteLanguageExistsException();
      }

      rs.close();
      stmt.close();

      PreparedStatement ps = conn.prepareStatement(new StringBuffer()
        .append("INSERT INTO _")
        .append(site.getId())
        .append("_reallang (language)")
        .append(" VALUES (?)").toString());

      ps.setString(1, language);
      ps.executeUpdate();
      ps.close();

      // The Site object changes only after the insert succeeded, so a database error leaves it as
      // it was.
      site.addLanguageRealization(language);

    } catch (Exception e) {
      if (e instanceof SiteLanguageExistsException) {
        throw (SiteLanguageExistsException) e;
      }
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("createSiteLanguageMySQL():")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(conn);
    }
    return site;
  }

  /**
   * Loads each site row through fillSite. Each call borrows another pooled connection while this
   * one is still held. An empty site table gives an empty array.
   */
  public Site[] listSites() throws DatabaseException {
    final ArrayList siteList = new ArrayList();

    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT * FROM site");
      while (rs.next()) {
        siteList.add(fillSite(rs));
      }
      rs.close();
      stmt.close();

      // Copying into a presized array yields a typed Site[] instead of Object[].
      final Site[] siteArray = new Site[siteList.size()];
      siteList.toArray(siteArray);
      return siteArray;

    } catch (final Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in findAllSitesMySQL")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(conn);
    }
  }

  /**
   * Returns null when no row has this id. The numeric id is concatenated into the SQL.
   */
  public Site getSite(final long id) throws DatabaseException {

    Site site = null;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      Statement stmt = conn.createStatement();
      final ResultSet rs = stmt.executeQuery(new StringBuffer()
        .append("select * from site where ID=").append(id).toString());
      if (rs.next()) {
        site = fillSite(rs);
      }
      rs.close();
      stmt.close();
      return site;
    } catch (final Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in findSiteMySQL")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(conn);
    }
  }

  /**
   * Exact match on url through a bound parameter. Returns null when none matches, and only the
   * first row when several do.
   */
  public Site getSiteByUrl(String url) throws DatabaseException {
    Site site = null;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      final PreparedStatement ps = conn.prepareStatement("SELECT * FROM site WHERE url = ?");
      ps.setString(1, url);
      final ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        site = fillSite(rs);
      }
      rs.close();
      ps.close();
      return site;
    } catch (final Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in findSiteMySQL(String url): ")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(conn);
    }
  }

  /**
   * Adds each stored language to the given Site through addLanguageRealization, without clearing
   * what it already holds. fillSite calls this for every site it builds.
   */
  public Site loadSiteLanguages(final Site site) throws DatabaseException {

    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      Statement stmt = conn.createStatement();

      final ResultSet rs = stmt.executeQuery(new StringBuffer()
        .append("SELECT * FROM _")
        .append(site.getId())
        .append("_reallang").toString());

      while (rs.next()) {
        site.addLanguageRealization(rs.getString(1));
      }
      rs.close();
      stmt.close();
      return site;
    } catch (final Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in findLanguagesRealizationMySQL(): ")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(conn);
    }
  }

  /**
   * Updates an existing site row and replaces its rights. Nothing is removed,
   * and it returns true whenever no exception occurs.
   */
  public boolean updateSite(final Site site) throws DatabaseException {

    Connection con = null;
    PreparedStatement preparedStatement = null;
    Statement stmt = null;
    try {
      con = connectionPool.getConnection();

      // The admin stored before this update is unlinked first (siteID set to 0), and the new admin
      // is linked afterwards. If the admin is unchanged, say 7, user 7 is set to 0 and then back
      // to this site.
      stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(new StringBuffer()
        .append("SELECT adminID FROM site WHERE id = ")
        .append(site.getId()).toString());
      if (rs.next()) {
        stmt.executeUpdate(new StringBuffer()
          .append("UPDATE users SET siteID=0 WHERE id = ")
          .append(rs.getLong("adminID")).toString());
      }
      rs.close();

      // Only the listed columns change. Skin, system_language and editor are not written here, and
      // on_email is set here although createSite does not set it.
      preparedStatement = con.prepareStatement("UPDATE site SET "
        + "adminID=?, name=?, url=?, "
        + "language=?, smtphost=?, smtpport=?, smtplogin = ?, smtppass = ?, on_email=?, "
        + "errorid=?, sslProtection=? where ID=?");
      preparedStatement.setLong(1, site.getAdminID());
      preparedStatement.setString(2, site.getName());
      preparedStatement.setString(3, site.getURL());
      preparedStatement.setString(4, site.getLanguage());
      preparedStatement.setString(5, site.getSmtphost());
      preparedStatement.setInt(6, site.getSmtpport());
      // A null SMTP login or password is stored as an empty string here, whereas createSite binds
      // them as given.
      preparedStatement.setString(7, site.getSmtplogin() != null ? site.getSmtplogin() : "");
      preparedStatement.setString(8, site.getSmtppass() != null ? site.getSmtppass() : "");
      preparedStatement.setBoolean(9, site.isOnEmail());
      preparedStatement.setLong(10, site.getErrorPageId());
      preparedStatement.setInt(11, site.isSSLRealmProtected() ? 1 : 0);
      preparedStatement.setLong(12, site.getId());
      preparedStatement.executeUpdate();

      stmt.executeUpdate(new StringBuffer()
        .append("UPDATE users SET siteID = ").append(site.getId())
        .append(" WHERE id= ").append(site.getAdminID()).toString());

      // Rights are replaced wholesale: all user rows for dataID equal to the site id are deleted,
      // then re-inserted from the map. An empty map leaves the site with no user rights.
      String removeAllRight = new StringBuffer().append("delete from _").append(site.getId())
            .append("_user_data_right where dataID=").append(site.getId()).toString();
      stmt.executeUpdate(removeAllRight);

      Enumeration keysU = site.getUserPermissions().keys();
      while (keysU.hasMoreElements()) {
        Long userIDL = (Long) keysU.nextElement();
        FlagPair flags = (FlagPair) site.getUserPermissions().get(userIDL);
        String insRight = new StringBuffer().append("insert into _").append(site.getId())
          .append("_user_data_right ( dataID,userID,rightEnabled,rightDisabled) ")
          .append("values (").append(site.getId()).append(",")
          .append(userIDL.longValue()).append(",")
          .append(flags.getAllowed()).append(",")
          .append(flags.getDenied()).append(")").toString();
        stmt.executeUpdate(insRight);
      }

      // Group rights are replaced the same way, after the user rights.
      removeAllRight = new StringBuffer().append("delete from _").append(site.getId())
        .append("_group_data_right where dataID=").append(site.getId()).toString();
      stmt.executeUpdate(removeAllRight);

      Enumeration keysG = site.getGroupPermissions().keys();
      while (keysG.hasMoreElements()) {
        Long groupIDL = (Long) keysG.nextElement();
        BitFlags groupFlags = (BitFlags) site.getGroupPermissions().get(groupIDL);
        final String insRight = new StringBuffer().append("insert into _")
          .append(site.getId()).append("_group_data_right ( dataID,groupID,rights) ")
          .append("values (").append(site.getId()).append(",")
          .append(groupIDL.longValue()).append(",")
          .append(groupFlags.getBits()).append(")").toString();
        stmt.executeUpdate(insRight);
      }

      stmt.close();
      // Success is reported as true. Every failure arrives as a DatabaseException instead of
      // false.
      return true;
    } catch (final Exception e) {
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in updateSiteMySQL() ")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
  }

  /**
   * Removes site id entirely. It drops every table whose name starts with
   * "_<id>_", deletes the site, users and history rows, then deletes the site directory. Returns
   * false on any error instead of throwing.
   */
  public boolean deleteSite(final long id) throws DatabaseException {

    // Id 0 is rejected before any connection is taken. The copying createSite relies on 0 meaning
    // that no site was made.
    if (id == 0) {
      return false;
    }
    Connection con = null;
    try {
      con = connectionPool.getConnection();

      // Lists every table the connection can see. Column 3 of the metadata result is the table
      // name.
      final DatabaseMetaData md = con.getMetaData();
      final ResultSet rs = md.getTables(null, null, null, new String[]{"TABLE"});
      Statement stmt = con.createStatement();

      final boolean ac = con.getAutoCommit();
      con.setAutoCommit(false);

      // The trailing underscore keeps ids apart: for id 12 the prefix "_12_" matches "_12_page"
      // but not "_123_page".
      final String sitePrefix = new StringBuffer().append("_").append(id).append("_").toString();
      while (rs.next()) {
        // A row that cannot be read is logged and skipped, so the remaining tables are still
        // queued for dropping.
        try {
          final String table = rs.getString(3);
          if (table.startsWith(sitePrefix)) {
            stmt.addBatch(new StringBuffer()
              .append("DROP TABLE IF EXISTS `")
              .append(table).append("`").toString());
          }
        } catch (SQLException e1) {
          Log2.logError(getClass(), e1);
        }
      }
      rs.close();

      // The shared-table deletes go into the same batch after the drops: the site row, its users
      // and both history tables.
      final String dropSite = new StringBuffer()
        .append("DELETE FROM `site` WHERE id = ")
        .append(id).toString();
      stmt.addBatch(dropSite);
      String str = new StringBuffer()
        .append("DELETE FROM `users` WHERE siteID = ")
        .append(id).toString();
      stmt.addBatch(str);
      stmt.addBatch(new StringBuffer()
        .append("DELETE FROM `history` WHERE siteId = ")
        .append(id).toString());
      stmt.addBatch(new StringBuffer()
        .append("DELETE FROM `history_backup` WHERE siteId = ")
        .append(id).toString());

      // The whole batch runs, is committed, and then the caller's auto-commit mode is restored.
      stmt.executeBatch();
      con.commit();
      con.setAutoCommit(ac);
      stmt.close();

      // The directory is removed only after the batch succeeded. Its result is not checked.
      FileUtil.deleteSiteDir(id);

      return true;
    } catch (Exception e1) {
      Log2.logError(getClass(), e1);
      return false;
    } finally {
      connectionPool.releaseConnection(con);
    }
  }

  /**
   * Refuses when the language is still used by a section name or an xml row. Otherwise it deletes
   * the reallang row, returning true if one was removed ("fr" present) and false if none matched
   * ("fr" absent).
   */
  public boolean deleteSiteLanguage(final long id, final String language) throws DatabaseException, RealizationDeleteException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The two checks run in order, and the first one that finds a row stops the method.
    String[] queries = new String[] {
      new StringBuffer().append("SELECT language FROM _")
        .append(id).append("_section_reallang ")
        .append("WHERE language = ?").toString(),
      new StringBuffer()
        .append("SELECT language FROM _").append(id)
        .append("_xml ").append("WHERE language = ?").toString(),
    };
    try {
      con = connectionPool.getConnection();

      for (int i = 0; i < queries.length; i++) {
        stmt = con.prepareStatement(queries[i]);
        stmt.setString(1, language);
        rs = stmt.executeQuery();
        if (rs.next()) {
          // Thrown inside try. The catch passes it on unwrapped, so callers can tell it apart from
          // a DatabaseException.
          throw new RealizationDeleteException();
        }
        rs.close();
        stmt.close();
      }

      String query = new StringBuffer()
        .append("DELETE FROM _").append(id)
        .append("_reallang WHERE language = ?").toString();

      stmt = con.prepareStatement(query);
      stmt.setString(1, language);
      // executeUpdate returns the number of deleted rows. Any non-zero count counts as success.
      int count = stmt.executeUpdate();
      if (count != 0) {
        return true;
      } else {
        return false;
      }

    } catch (final Exception e) {
      if (e instanceof RealizationDeleteException) {
        throw (RealizationDeleteException) e;
      }
      Log2.logError(getClass(), e);
      throw new DatabaseException(new StringBuffer()
        .append("deleteSiteLanguageMySQL():")
        .append(e.toString()).toString(), e);
    } finally {
      // Hands the connection back, then closes whatever result set and statement were last
      // assigned. SQLException from those closes is ignored.
      try {
        connectionPool.releaseConnection(con);
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Reads the caller's current row without moving the cursor, so the caller must position it
   * first. The rights queries run on a separate pooled connection, which leaves the caller's
   * result set untouched.
   */
  Site fillSite(final ResultSet rs) throws DatabaseException {
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();

      final Site site = new Site(rs.getString("name"), rs.getLong("adminID"));
      site.setId(rs.getLong("ID"));
      site.setPath(rs.getString("path"));
      site.setURL(rs.getString("url"));
      site.setLanguage(rs.getString("language"));
      site.setSkin(rs.getString("skin"));
      site.setSystem_language(rs.getString("system_language"));
      site.setSmtphost(rs.getString("smtphost"));
      // The port is read as text and parsed. A null or non-numeric value throws
      // NumberFormatException, which is wrapped below.
      site.setSmtpport(Integer.parseInt(rs.getString("smtpport")));
      site.setSmtplogin(rs.getString("smtplogin"));
      site.setSmtppass(rs.getString("smtppass"));
      site.setEditor(rs.getInt("editor"));
      site.setOnEmail(rs.getBoolean("on_email"));
      site.setErrorPageId(rs.getLong("errorid"));
      // Any non-zero value means protection is on, which mirrors the 1 or 0 written by createSite
      // and updateSite.
      site.setSSLRealmProtection(rs.getInt("sslProtection") == 0 ? false : true);

      Hashtable us = new Hashtable();
      Statement stmt = conn.createStatement();
      ResultSet rsU = stmt.executeQuery(new StringBuffer()
        .append("select * from _").append(site.getId())
        .append("_user_data_right where dataID=").append(site.getId()).toString());

      while (rsU.next()) {
        FlagPair flags = new FlagPair(rsU.getLong("rightEnabled"), rsU.getLong("rightDisabled"));
        // User rights are keyed by Long user id with a FlagPair value, the same shape createSite
        // and updateSite read back.
        us.put(new Long(rsU.getLong("userID")), flags);
      }
      site.setUserPermissions(us);
      rsU.close();

      // Group rights are keyed by Long group id with a BitFlags value, the shape createSite and
      // updateSite cast to.
      Hashtable gs = new Hashtable();
      rsU = stmt.executeQuery(new StringBuffer().append("select * from _").append(site.getId())
        .append("_group_data_right where dataID=").append(site.getId()).toString());
      while (rsU.next()) {
        BitFlags f = new BitFlags(rsU.getLong("rights"));
        gs.put(new Long(rsU.getLong("groupID")), f);
      }

      site.setGroupPermissions(gs);

      // loadSiteLanguages takes a third connection to load the language list.
      this.loadSiteLanguages(site);

      rsU.close();
      stmt.close();

      long id = site.getId();

      // The site id is passed twice, as the site and as the data item, matching how site rights
      // use dataID equal to the site id.
      site.setVisitorGroupsIds(this.listGroupAccess(id, id));

      site.setVisitorsIds(this.listVisitorAccess(id, id));
      return site;
    } catch (final Exception e) {
      // Errors are wrapped without logging here. Callers such as listSites and getSite log when
      // they wrap the error again.
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured in fillSiteMySQL() ")
        .append(e.toString()).toString(), e);
    } finally {
      connectionPool.releaseConnection(conn);
    }
  }

  /**
   * Clones site srcSiteId into a new site named site at URL dir and returns the new id. The offset
   * applied to copied ids is appended to counter. The method is synchronized on this DAO, and its
   * body also holds the GlobalIdGenerator class lock.
   */
  public synchronized long createSite(final long srcSiteId,
                                      final String site,
                                      final String dir,
                                      final UserManager userManager,
                                      final User user,
                                      final User[] users,
                                      final StringBuffer counter)
    throws DatabaseException {

    Connection con = null;
    long siteId = 0;
    Site site2 = null;
    try {
      con = connectionPool.getConnection();

      long min;
      long max;

      // The same pool singleton as the field, used here for its store accessors.
      final ConnectionPool cm = ConnectionPool.getInstance();
      // The lock is held from reading the source to reserveIds at the end. Other code that
      // synchronizes on GlobalIdGenerator.class waits until the copy is finished.
      synchronized (GlobalIdGenerator.class) {
        // If the source is missing, getSite returns null and the next use throws. Because siteId
        // is still 0 then, the catch does not call deleteSite.
        Site site1 = this.getSite(srcSiteId);

        // This call's returned id is not kept.
        GlobalIdGenerator.nextId(con);

        // min is the smaller of the source site id and its admin id, the base from which the
        // offset is measured.
        min = Math.min(srcSiteId, site1.getAdminID());

        site1.setURL(dir);
        site1.setName(site);
        // The record is created with no admin and no rights. The admin is only known once the
        // offset is computed, and is written afterwards by updateSite.
        site1.setAdminID(0);
        site1.setUserPermissions(new Hashtable());
        site1.setGroupPermissions(new Hashtable());
        // The source object, renamed and stripped of admin and rights, is passed to Engine. Its
        // returned Site supplies the new site id.
        site2 = Engine.getInstance().createSite(site1);

        siteId = site2.getId();
        // Source and target table prefixes, for example "_100_" and "_500_", handed to every
        // copier below.
        String parent = new StringBuffer().append("_").append(srcSiteId).append("_").toString();
        // max starts at the new site id and tracks the highest id reported during the copy.
        max = siteId;
        // With srcSiteId 100, source admin 105, new siteId 500 and user id 110: min is 100, and
        // offset is 400 + max(0, 110 - 100) = 410. If the user id is not above srcSiteId, the
        // second term is 0.
        long offset = siteId - min + Math.max(0L, user.getId() - srcSiteId);
        // The caller's buffer receives the offset as decimal text, "410" in that example.
        counter.append("" + offset);

        String child = new StringBuffer().append("_").append(siteId).append("_").toString();

        // store the copied site's record with its new administrator
        site2.setAdminID(user.getId() + offset);
        // updateSite rewrites the stored site row and its rights from site2. Here it stores the
        // offset admin id set just above.
        updateSite(site2);

        long id;

        // Each store call gets the prefixes and the offset and returns an id. max keeps the
        // largest, and that value later sets how many ids are reserved.
        id = cm.getGroupStore().createGroupTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getSectionStore().copySectionTable(parent, child, srcSiteId, siteId, offset);
        max = Math.max(max, id);

        id = cm.getTemplateStore().copyTemplateTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getXslStore().createXml(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getPageStore().copyPageTable(parent, child, srcSiteId, siteId, offset);
        max = Math.max(max, id);

        id = cm.getXmlStore().createLanguageTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getContentStore().copyResources(parent, child, srcSiteId, siteId, offset);
        max = Math.max(max, id);

        id = cm.getFileStore().createContentTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getStatisticsStore().createEntityTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getAccessStore().copyUsers(srcSiteId, siteId, offset);
        max = Math.max(max, id);

        id = cm.getUserDataStore().countDataRights(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getMailStore().createMessageTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getMenuStore().copyModules(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getReferenceStore().createReferenceTables(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getIndexStore().createIndexTable(parent, child, offset);
        max = Math.max(max, id);

        id = cm.getBackupStore().copyBackups(parent, child, offset);
        max = Math.max(max, id);

        // Visitors and visitor groups are copied by site id alone, with no offset and no returned
        // id, so they do not affect max.
        cm.getVisitorAccess().copyVisitors(srcSiteId, siteId);

        cm.getGroupAccess().copyGroups(srcSiteId, siteId);

        // Inherited access copy from the source site id to the new one.
        copyAccess(srcSiteId, siteId);

        // The admin's shifted id is counted in max, 520 in the example above.
        max = Math.max(max, user.getId() + offset);
        // The copied user already exists under the shifted id. Its profile, login and password are
        // overwritten from the given user before it is passed to userManager.updateUser.
        final User user1 = userManager.getUser(user.getId() + offset);

        // The shifted user takes the given user's name, email, organization, login, password and
        // permission before being saved.
        user1.setFirstName(user.getFirstName());
        user1.setLastName(user.getLastName());
        user1.setEmail(user.getEmail());
        user1.setOrganization(user.getOrganization());
        user1.setLogin(user.getLogin());
        user1.setPassword(user.getPassword());
        user1.setPermission(user.getPermission());
        userManager.updateUser(user1);

        // Each listed user is looked up under its shifted id, gets the original login and
        // password, and is passed to updateUser as well.
        for (int i = 0; i < users.length; i++) {
          // Each listed user's shifted id also raises max. A lookup that returns null throws here,
          // and the catch then removes the new site.
          max = Math.max(max, users[i].getId() + offset);
          final User u = userManager.getUser(users[i].getId() + offset);
          u.setLogin(users[i].getLogin());
          u.setPassword(users[i].getPassword());
          userManager.updateUser(u);
        }
        // Passes the span from the new site id to the highest id seen. With max 520 and siteId 500
        // that is 20.
        GlobalIdGenerator.reserveIds(con, max - siteId);
      }
    } catch (final Exception exception) {
      // When the site record was already made, deleteSite drops its tables and rows so no half-copied
      // site remains. It logs and swallows its own errors.
      if (siteId != 0) {
        deleteSite(siteId);
      }
      throw new DatabaseException(new StringBuffer()
        .append("An error has been occured during operation '")
        .append(getClass()).append(".copySite()' : ")
        .append(exception.toString()).toString(), exception);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return siteId;
  }

  /**
   * Returns a flat array of pairs, [url1, count1, url2, count2, ...]. The user count comes back
   * through getString.
   */
  public String[] listSiteNames() throws DatabaseException {
    Connection con = null;
    final ArrayList sl = new ArrayList();
    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery("SELECT site.url, count(users.id)"
        + " FROM site LEFT JOIN users ON site.id=users.siteID GROUP BY users.siteID");
      while (rs.next()) {
        sl.add(rs.getString(1));
        sl.add(rs.getString(2));
      }
      rs.close();
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return (String[]) sl.toArray(new String[0]);
  }

  public long[] listSiteIds() throws DatabaseException {
    Connection con = null;
    // The buffer starts with 20 slots and grows by 20 each time it fills. With 45 ids it grows at
    // 20 and at 40, and res is trimmed to 45.
    long[] v = new long[20];
    int idx = 0;

    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT site.ID FROM site");
      while (rs.next()) {
        v[idx++] = rs.getLong(1);
        if (idx == v.length) {
          long[] n = new long[idx + 20];
          System.arraycopy(v, 0, n, 0, idx);
          v = n;
        }
      }
      rs.close();
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    long[] res = new long[idx];
    System.arraycopy(v, 0, res, 0, idx);
    return res;

  }

  /**
   * Number of site rows, or 0 when the query yields no row.
   */
  public int countSites() throws DatabaseException {
    Connection con = null;
    int c = 0;
    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT count(site.ID) FROM site");
      if (rs.next()) {
        c = rs.getInt(1);
      }
      rs.close();
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return c;
  }

  /**
   * Counts users whose siteID equals id. A site with no linked users gives 0.
   */
  public int getSiteStatus(long id) throws DatabaseException {
    Connection con = null;
    int c = 0;
    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(new StringBuffer()
        .append("SELECT count(id) FROM `users` WHERE siteID=")
        .append(id).toString());
      if (rs.next()) {
        c = rs.getInt(1);
      }
      rs.close();
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return c;
  }

  /**
   * Counts the rows in the table that TemplateTable names for this site's prefix.
   */
  public int getSiteVersion(long id) throws DatabaseException {
    Connection con = null;
    int c = 0;
    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(new StringBuffer()
        .append("SELECT count(ID) FROM `")
        .append(new TemplateService.TemplateTable(new StringBuffer().append("_").append(id).append("_").toString())
          .getTableName())
        .append("`").toString());
      if (rs.next()) {
        c = rs.getInt(1);
      }
      rs.close();
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return c;
  }

  /**
   * Counts the rows in the table that PageTable names for this site's prefix.
   */
  public int getSiteLanguageCount(long id) throws DatabaseException {
    Connection con = null;
    int c = 0;
    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(new StringBuffer()
        .append("SELECT count(ID) FROM `")
        .append(new PageService.PageTable(new StringBuffer().append("_").append(id).append("_").toString())
          .getTableName())
        .append("`").toString());
      if (rs.next()) {
        c = rs.getInt(1);
      }
      rs.close();
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return c;
  }

  /**
   * Returns a map whose keys are every site id as a Long. Each value is an empty string, so only
   * the key set carries data.
   */
  public Map getSiteSettings() throws DatabaseException {
    Map map = new HashMap();
    Connection con = null;
    try {
      con = connectionPool.getConnection();
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT ID FROM site");
      while (rs.next()) {
        map.put(new Long(rs.getLong(1)), "");
      }
      stmt.close();
    } catch (final Exception e) {
      throw new DatabaseException(e.getLocalizedMessage(), e);
    } finally {
      connectionPool.releaseConnection(con);
    }
    return map;
  }
}
