/*
 * Reads, writes, prunes and copies versioned backups of pages, templates and their content, kept
 * in MySQL tables named per site as "_" + site id + "_" + table. createBackup stamps each snapshot
 * with the current time in milliseconds and writes the page or template row and its content rows
 * under that one date_of_backup. Before writing, it prunes the oldest snapshots through
 * deleteBackups so the count stays within the site's backup level. That shared timestamp is also
 * the key by which the get methods fetch a snapshot and deleteBackups removes one. The get methods
 * turn the first matching row into a Page, Template or Token through readPage, readTemplate or
 * readContent; each method that opens a connection returns it to the shared pool in a finally
 * block and wraps failures in DatabaseException. copyBackups works on whole tables instead,
 * cloning six backup tables into another database with ids shifted by an offset.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import net.fenlenex.cms.base.BackupService;
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.BackupService.ContentBackupTable;
import net.fenlenex.cms.base.BackupService.PageBackupTable;
import net.fenlenex.cms.base.BackupService.SectionBackupTable;
import net.fenlenex.cms.base.BackupService.TemplateBackupTable;
import net.fenlenex.cms.base.BackupService.XmlBackupTable;
import net.fenlenex.cms.base.BackupService.XslBackupTable;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.BackupBean;

/**
 * Keeps no per-call state in fields; each method works only on its own local connections,
 * statements and result sets.
 */
public class BackupDao implements BackupService {

    /**
     * Shared singleton pool. readPage and readTemplate borrow a second connection while their
     * caller still holds its first, so reading one page or template snapshot takes two pooled
     * connections at once.
     */
    private ConnectionPool pool = ConnectionPool.getInstance();

    /**
     * Type codes for listBackups and deleteBackups; listBackups treats any value other than
     * TEMPLATE_TYPE as a page, while deleteBackups acts only on these two values and ignores any
     * other.
     */
    public static final int PAGE_TYPE = 1;
    public static final int TEMPLATE_TYPE = 2;

    /** Hole alle Backups einer Seite oder Vorlage */
    public BackupBean[] listBackups(long id, int type, int orderField, boolean orderAscending, long systemId, String langcode) throws DatabaseException {
        
        // Builds one of four queries. TEMPLATE_TYPE picks the template table and any other type
        // the page table; orderField 1 sorts by date_of_backup, and any other value joins users
        // and sorts by the lowercased first name compared as binary. Only the language is bound as
        // a parameter, while id and systemId are numbers appended into the SQL. No matching rows
        // give an empty array, not null.
        Vector<BackupBean> backUpsV = new Vector<BackupBean>();
        
        Connection conn = null;
        ResultSet rs;
        String sql;

        String orderDir = orderAscending ? "ASC" : "DESC";
        
        if (type == TEMPLATE_TYPE) {
            String table = "template_backup";
            if (orderField == 1) {
                sql = "select date_of_backup, userID from _" + systemId + "_"
                        + table + " where ID=" + id + " and _" + systemId + "_"
                        + table + ".language=?"
                        + " order by date_of_backup " + orderDir;
            } else {
                // The join with users is an inner join, so a backup whose userID has no row in
                // users does not appear in this ordering, although the date ordering would list
                // it.
                sql = "select _" + systemId + "_" + table
                        + ".date_of_backup, _" + systemId + "_" + table
                        + ".userID from _" + systemId + "_" + table + ",users"
                        + " where _" + systemId + "_" + table + ".ID=" + id
                        + " and _" + systemId + "_" + table
                        + ".userID=users.ID and _" + systemId + "_" + table
                        + ".language=? "
                        + "order by binary(lower(users.firstname)) " + orderDir;
            }
        } else {
            String table = "page_backup";
            if (orderField == 1) {
                // Page backups also select state, which the loop below reads as the third column.
                sql = "select date_of_backup, userID, state from _" + systemId
                        + "_" + table + " where ID=" + id + " and _" + systemId
                        + "_" + table + ".language=?"
                        + " order by date_of_backup " + orderDir;
            } else {
                sql = "select _" + systemId + "_" + table
                        + ".date_of_backup, _" + systemId + "_" + table
                        + ".userID, state from _" + systemId + "_" + table
                        + ",users where _" + systemId + "_" + table + ".ID="
                        + id + " and _" + systemId + "_" + table
                        + ".userID=users.ID and _" + systemId + "_" + table
                        + ".language=?"
                        + " order by binary(lower(users.firstname)) " + orderDir;
            }
        }
        
        try {
            conn = pool.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, langcode);
            Object o;
            rs = stmt.executeQuery();
            BackupBean bup;
            while (rs.next()) {
                o = null;
                if (type == TEMPLATE_TYPE) {
                    // Template backups have no state column, so -1 fills that slot of the bean;
                    // page backups pass column 3.
                    bup = new BackupBean(rs.getLong(1), rs.getLong(2), -1);
                } else {
                    bup = new BackupBean(rs.getLong(1), rs.getLong(2), rs.getInt(3));
                }
                backUpsV.add(bup);
            }
            rs.close();
            stmt.close();

        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException(
                    "Unexpected error occured in returnBackUpInformationMySQL()" + ex.toString(), ex);
        } finally {
            // Runs whether or not the query failed; conn is still null here if getConnection
            // itself threw.
            pool.releaseConnection(conn);
        }

        return backUpsV.toArray(new BackupBean[0]);
    }

    /** Hole ein einzelnes Backup der Seite */
    public Page getPageBackup(long ID, long systemID, long date, String language) throws DatabaseException {
        
        // Fetches the page snapshot for one ID, backup timestamp and language. Returns null when
        // nothing matches; if several rows match, only the first is read.
        Page pag = null;

        // DB-Ressourcen
        Connection conn = null;
        ResultSet rs;

        // Hole zunächst die Page aus der Page-Backup Tabelle
        try {
            conn = pool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("select * from _" + systemID
                    + "_page_backup where ID=" + ID + " and date_of_backup=" + date
                    + " and language=?");
            stmt.setString(1, language);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // readPage reads this row's columns while rs is still open and uses its own
                // connection for the XML and permission lookups.
                pag = readPage(rs, systemID);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                    "Unexpected error occured in loadPageBackUpMySQL()" + e,
                    e);
        } finally {
            pool.releaseConnection(conn);
        }
        return pag;
    }

    /** Hole ein einzelnes Backup der Vorlage */
    public Template getTemplateBackup(long ID, long systemID, long date, String language) throws DatabaseException {
        
        // Template counterpart of getPageBackup: same key of ID, timestamp and language, null when
        // absent, first row only.
        Template store = null;
        
        // DB-Ressourcen
        Connection conn = null;
        ResultSet rs;
        
        try {
            conn = pool.getConnection();
            PreparedStatement stmt = conn.prepareStatement("select * from _" + systemID
                    + "_template_backup where ID=" + ID + " and date_of_backup=" + date
                    + " and language=?");
            stmt.setString(1, language);
            rs = stmt.executeQuery();
            if (rs.next()) {
                store = readTemplate(rs, systemID);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                    "Unexpected error occured in loadTemplateBackupMySQL()" + e,
                    e);
        } finally {
            pool.releaseConnection(conn);
        }
        return store;
    }

    /** Hole ein einzelnes Content-Backup */
    public Token getContentBackup(long ContentID, long SystemID, long date) throws DatabaseException {
        
        // Content backups have no language column in this lookup; the row is found by content ID
        // and backup timestamp alone, and null is returned when there is none.
        Token content = null;
        ResultSet rs;
        
        // DB-Ressourcen
        Connection conn = null;
        
        try {
            conn = pool.getConnection();
            Statement stmt = conn.createStatement();
            rs = stmt.executeQuery("select * from _" + SystemID
                    + "_content_backup where ID=" + ContentID
                    + " and date_of_backup=" + date);
            if (rs.next()) {
                // readContent closes rs itself; the later rs.close() then acts on a closed result
                // set, which JDBC defines as a no-op.
                content = readContent(rs, SystemID);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                    "Unexpected error occured in loadContentBackUpMySQL()" + e.toString(), e);
        } finally {
            pool.releaseConnection(conn);
        }
        return content;
    }

    /**
     * Löscht die Backups mit dem angegebenen Datum.
     *
     * @param date Datum des Backups (date_of_backup)
     * @param type Page oder Template
     * @param systemID Id des Site
     */
    private void deleteBackups(long date, int type, long systemID) throws DatabaseException {
        
        // DB-Ressourcen
        Connection conn = null;
        
        // Removes one snapshot by its timestamp: the page or template row plus the content rows
        // that createBackup wrote under the same date_of_backup. Rows are matched on the date
        // alone, with no ID or language filter, across the whole site's tables. Content rows are
        // removed in both branches because createBackup stores content for pages and templates
        // alike.
        try {
            conn = pool.getConnection();
            Statement stmt = conn.createStatement();
            
            if (type == PAGE_TYPE) {
                stmt.executeUpdate("delete from _" + systemID + "_page_backup"
                        + " where date_of_backup=" + date);
                stmt.executeUpdate("delete from _" + systemID + "_content_backup"
                        + " where date_of_backup=" + date);
            } else if (type == TEMPLATE_TYPE) {
                stmt.executeUpdate("delete from _" + systemID + "_template_backup"
                        + " where date_of_backup=" + date);
                stmt.executeUpdate("delete from _" + systemID + "_content_backup"
                        + " where date_of_backup=" + date);
            }
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                    "Unexpected error occured in deleteBackUpMySQL()" + e,
                    e);
        } finally {
            pool.releaseConnection(conn);
        }
    }

    
    /** Hole alte Daten zurück in das Seitenobject */
    public Data getDataBackup(long SystemID, Data DataDaten, long back_date, long user_ID) throws DatabaseException {
        // Reloads the snapshot of DataDaten's ID at back_date. isPage is checked first, then
        // isTemplate; data that is neither gives null, and so does a missing row. No language
        // filter applies here, so if one timestamp holds several languages for that ID, the first
        // row returned is used.
        ResultSet rs;
        ConnectionPool.getInstance();
     // Wenn es sich um eine Page handelt
        if (DataDaten.isPage()) {
            // DB-Ressourcen
            Connection conn = null;
            
            Page bup_pag;
            try {
                // Hole zunächst die Page aus der Page-Backup Tabelle
                conn = pool.getConnection();
                Statement stmt = conn.createStatement();
                rs = stmt.executeQuery("select * from _" + SystemID
                        + "_page_backup where ID=" + DataDaten.getId()
                        + " and date_of_backup=" + back_date);
                if (rs.next()) {
                    bup_pag = readPage(rs, SystemID);
                } else {
                    bup_pag = null;
                }
                rs.close();
                stmt.close();
            } catch (Exception e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(
                        "Unexpected error occured in doRollBackDataMySQL()" + e.toString(), e);
            } finally {
                pool.releaseConnection(conn);
            }
            return bup_pag;
        } else if (DataDaten.isTemplate()) {
            Template bup_Tpl;
            // DB-Ressourcen
            Connection conn = null;
            
            // Hole zunächst das Template aus der Template-Backup Tabelle
            try {
                conn = pool.getConnection();
                Statement stmt = conn.createStatement();
                rs = stmt.executeQuery("select * from _" + SystemID
                        + "_template_backup" + " where ID="
                        + DataDaten.getId() + " and date_of_backup="
                        + back_date);
                if (rs.next()) {
                    bup_Tpl = readTemplate(rs, SystemID);
                } else {
                    bup_Tpl = null;
                }
                rs.close();
                stmt.close();
            } catch (Exception e) {
                Log2.logError(getClass(), e);
                throw new DatabaseException(
                        "Unexpected error occured in doRollBackData(Tamplate)MySQL()" + e.toString(), e);
            } finally {
                pool.releaseConnection(conn);
            }
            return bup_Tpl;
        }
        return null;
    }

    /**
     * Hole alte Content-Daten zurück in das Contentobject
     */
    public Token getRollbackContent(long SystemID, long ContentID, long back_date, long user_ID) throws DatabaseException {
        
        // Same lookup as getContentBackup: content ID plus backup timestamp, null when no row
        // matches.
        Token bup_Con = null;
        ResultSet rs;
        // DB-Ressourcen
        Connection conn = null;
        
        try {
            conn = pool.getConnection();
            Statement stmt = conn.createStatement();
            rs = stmt.executeQuery("select * from _" + SystemID
                    + "_content_backup" + " where ID=" + ContentID
                    + " and date_of_backup=" + back_date);
            if (rs.next()) {
                bup_Con = readContent(rs, SystemID);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(
                    "Unexpected error occured in doRollBackContentMySQL()" + e.toString(), e);
        } finally {
            pool.releaseConnection(conn);
        }
        return bup_Con;
    }

    /**
     * Sichert die Daten des Page- oder Template-Objects in der Backup Tabelle.
     *
     * @param ndata kann vom Typ Page oder Template sein
     * @param content ist das aktuelle Contentobject der Seite oder Vorlage
     * @param summery ist der zweite Content der Vorlage, wird bei Seiten
     * nicht verwendet
     */
    public void createBackup(long systemID, Entity ndata, Token content, Token summery, long userID) throws DatabaseException {
        
        // DB-Ressourcen
        Connection conn = null;
        // Order of steps: read the site's backup level, count the existing snapshots of this ID
        // and language, delete the oldest so that one slot is free, then insert the new rows only
        // if the level is positive. content must be non-null for both kinds, and summery for
        // templates, because their values are read without checks; pages never touch summery. Data
        // that is neither Page nor Template writes nothing.
        ResultSet rs;
        
        // Hole Backup-Level des Systems
        SystemDao sysDb = new SystemDao();
        // The level caps how many snapshots per ID and language are kept; it comes from
        // SystemDao.getSystem(), which is called without the systemID parameter.
        byte i_b_level = sysDb.getSystem().getBackuplevel();

        int max;
        String bu_command = "";
        PreparedStatement stmt = null;
        PreparedStatement query;
        long date;
        
        try {
            conn = pool.getConnection();
            if (ndata instanceof Page) {
                // Milliseconds since the epoch. This one value stamps both the page row and its
                // content row, and it is the key that listBackups, the get methods and
                // deleteBackups match on later.
                date = new java.util.Date().getTime();
                Page PageDaten = (Page) ndata;
                
                // Erkennen wie viele unterschiedliche Backups in der Backup-Tabelle stehen
                query = conn.prepareStatement("select count(ID) from _" + systemID + "_page_backup where " + "ID=" + PageDaten.getId() + " and language=?");
                query.setString(1, PageDaten.getLanguage());
                rs = query.executeQuery();
                if (rs.next()) {
                    int bu_max = rs.getInt(1);
                    // Wenn Einträge mit dieser ID gefunden wurde, dann werden die ältesten gelöscht
                    if (bu_max > 0) {
                        // Number of oldest snapshots to drop so that the stored ones plus the new
                        // one fit the level. With level 5 and 5 stored this gives 1, so after one
                        // delete and one insert 5 remain. Level 3 with 7 stored gives 5, leaving
                        // 3. Level 0 with 4 stored gives 5, the limit removes all 4, and nothing
                        // new is written.
                        max = bu_max - i_b_level + 1;
                        if (max > 0) {
                            // Ascending date order with limit max selects the oldest snapshot
                            // timestamps of this page and language.
                            bu_command = "select date_of_backup from _" + systemID + "_page_backup where " + "ID=" + PageDaten.getId() + " and language=? " + "order by date_of_backup " + "limit " + max;
                            query.close();
                            query = conn.prepareStatement(bu_command);
                            query.setString(1, PageDaten.getLanguage());
                            rs = query.executeQuery();
                            while (rs.next()) {
                                // Each delete runs on its own pooled connection while this result
                                // set stays open, and it removes every row of the site that has
                                // that timestamp, content rows included.
                                deleteBackups(rs.getLong(1), PAGE_TYPE, systemID);
                            }// while
                        }// if
                    }// if
                }// if
                query.close();
                // A level of 0 turns backups off: old ones were pruned above, but nothing new is
                // inserted.
                if (i_b_level > 0) {
                	
                	// Booleans are stored as 1 or 0; readPage maps them back by testing for
                	// exactly 1.
                	int hasImage = (PageDaten.isHasImage() ? 1 : 0);
                	int hasSummary = (PageDaten.isHasSummary() ? 1 : 0);
                	int news = (PageDaten.isNews() ? 1 : 0);
                	int main = (PageDaten.isMain() ? 1 : 0);
                	int secure = (PageDaten.isSecure() ? 1 : 0);
                	int errorPage = (PageDaten.isErrorPage() ? 1 : 0);

                	
                    // Backup der Pagetabelle schreiben
                	bu_command = "INSERT INTO _" + systemID + "_page_backup "
                            + "(ID, sectionID, name, link, templateID, language, lastmodified, hasimage, "
                            + "imageID, hassummary, news, main, date_of_backup, userID, "
                            + "protected, iserrorpage, z_index, state) " + "VALUES (" + PageDaten.getId() + "," + PageDaten.getParentId() + ","
                            + "?," + "?,"
                            + PageDaten.getTemplateID() + "," + "?,"
                            + PageDaten.getLastModified() + "," + hasImage + "," + PageDaten.getImageId() + ","
                            + hasSummary + "," + news + "," + main + "," + date + "," + userID + ","
                            + secure + "," + errorPage + "," + PageDaten.getZIndex() + "," + PageDaten.getState()+ ")";

                    // Name, link and language are bound in that order to the three ? markers;
                    // every other value is a number appended to the SQL text.
                    stmt = conn.prepareStatement(bu_command);
                    stmt.setString(1, PageDaten.getName());
                    stmt.setString(2, PageDaten.getLink());
                    stmt.setString(3, PageDaten.getLanguage());
                    stmt.executeUpdate();
                    stmt.close();
                    // Backup des Content
                    if (content.getValue() != null) {
                        new ContentText(content.getValue());
                    } else {
                        new ContentText("");
                    }
                    // content_backup is filled by position as (id, text, date_of_backup, userID),
                    // the same column order copyBackups selects. Its date must equal the page
                    // row's, or deleteBackups would not remove the two together.
                    stmt = conn.prepareStatement("insert into _" + systemID + "_content_backup values(" + content.getId() + ",?," + date + "," + userID + ")");
                    stmt.setString(1, content.getValue());
                    stmt.executeUpdate();
                    stmt.close();
                }// if
                // ENDE wenn die PageDaten ein Entity-Object enthält
                
            } else if (ndata instanceof Template) {
                // Like the page branch, one timestamp is shared by the template row and both
                // content rows written below.
                date = new java.util.Date().getTime();
                Template TemplateDaten = (Template) ndata;
                
                bu_command = "select count(ID) from _" + systemID + "_template_backup where "
                        + "ID=" + TemplateDaten.getId() + " and language=?";
              
                // Erkennen wie viele unterschiedliche Backups in der Backup-Tabelle stehen
                query = conn.prepareStatement(bu_command);
                query.setString(1, TemplateDaten.getLanguage());
                rs = query.executeQuery();
                if (rs.next()) {
                    int bu_max = rs.getInt(1);
                    // Wenn Einträge mit dieser ID gefunden wurde, dann werden die ältesten gelöscht
                    if (bu_max > 0) {
                        // Same pruning rule as for pages, against template_backup; deleteBackups
                        // with TEMPLATE_TYPE also drops the content rows of each removed snapshot.
                        max = bu_max - i_b_level + 1;
                        if (max > 0) {
                            bu_command = "select date_of_backup from _" + systemID + "_template_backup where "
                                    + "ID=" + TemplateDaten.getId() + " and language=? "
                                    + "order by date_of_backup " + "limit " + max;
                            query.close();
                            query = conn.prepareStatement(bu_command);
                            query.setString(1, TemplateDaten.getLanguage());
                            rs = query.executeQuery();
                            while (rs.next()) {
                                deleteBackups(rs.getLong(1), TEMPLATE_TYPE, systemID);
                            }// while
                        }// if
                    }// if
                }// if
                query.close();
                // Backup des tempaltes schreiben
                if (i_b_level > 0) {
                    // Uses MySQL's INSERT ... SET form. language and name are bound in that order,
                    // while id, parent, date and userID are appended as numbers.
                    bu_command = "INSERT INTO _" + systemID + "_template_backup SET " + "id = "
                            + TemplateDaten.getId() + ", " + "language = ?"
                            + ", " + "name = ?" + ", " + "parent = "
                            + TemplateDaten.getParentTemplateId() + ", " + "date_of_backup = " + date + ", "
                            + "userID = " + userID;
                    stmt = conn.prepareStatement(bu_command);
                    stmt.setString(1, TemplateDaten.getLanguage());
                    stmt.setString(2, TemplateDaten.getName());
                    stmt.executeUpdate();
                    stmt.close();
                    // Backup des ersten Content
                    if (content.getValue() != null) {
                        new ContentText(content.getValue());
                    } else {
                        new ContentText("");
                    }
                    // First content row of the template snapshot, stored under the snapshot date.
                    stmt = conn.prepareStatement("insert into _" + systemID + "_content_backup values("
                            + content.getId() + ",?," + date + "," + userID + ")");
                    stmt.setString(1, content.getValue());
                    stmt.executeUpdate();
                    stmt.close();
                    
                    // Backup des zweiten Content
                    if (summery.getValue() != null) {
                        new ContentText(summery.getValue());
                    } else {
                        new ContentText("");
                    }
                
                    // The second content, summery, is stored the same way under its own id, so one
                    // template snapshot yields one template row and two content rows sharing a
                    // date.
                    stmt = conn.prepareStatement("insert into _" + systemID + "_content_backup values("
                            + summery.getId() + ",?," + date + "," + userID + ")");
                    stmt.setString(1, summery.getValue());
                    stmt.executeUpdate();
                    stmt.close();
                }// if
            }// if
            // Daten je nach Typ weggesichert
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(),
                    e);
        } finally {
            pool.releaseConnection(conn);
        }
    }

    /**
     * Builds a Page from the backup row and from live data. ID, language, sectionID as parent,
     * name, template, image and the hasimage, hassummary, main and news flags come from rs.
     * Author, XML ID, publication window, last-modified time, status, summary, title and state
     * come from the site's current _xml row for that dataID and language. User and group rights
     * come from the current rights tables. It borrows its own connection, so rs remains on the
     * caller's.
     */
    private Page readPage(ResultSet rs, long systemID) throws DatabaseException {

        Connection conn = null;
        Page page;
        
        try {
            conn = pool.getConnection();
            page = new Page();
            page.setId(rs.getLong("ID"));
            page.setLanguage(rs.getString("language"));
            page.setParentId(rs.getLong("sectionID"));
            page.setName(rs.getString("name"));
            page.setTemplateID(rs.getLong("templateID"));
            // A flag is true only when its column holds exactly 1; any other value reads as false.
            page.setHasImage(rs.getInt("hasimage") == 1 ? true : false);
            page.setHasSummary(rs.getInt("hassummary") == 1 ? true : false);
            page.setImageId(rs.getLong("imageID"));
            page.setMain(rs.getInt("main") == 1 ? true : false);
            page.setNews(rs.getInt("news") == 1 ? true : false);

            PreparedStatement xmlStmt = conn.prepareStatement("select * from _" + systemID + "_xml where dataID="
                + page.getId() + " and language=?");
            xmlStmt.setString(1, page.getLanguage());
            ResultSet rs2 = xmlStmt.executeQuery();
            // Only the first XML row is used; without one, those fields keep whatever the new Page
            // starts with.
            if (rs2.next()) {
                page.setAuthorID(rs2.getLong("authorID"));
                page.setXMLID(rs2.getLong("ID"));
                page.setPublicationTime(rs2.getLong("begin_date"));
                page.setUnpublicationTime(rs2.getLong("end_date"));
                page.setLastModified(rs2.getLong("last_modified"));
                page.setStatus(rs2.getInt("status") == 1 ? true : false);
                page.setSummary(rs2.getString("summary"));
                page.setTitle(rs2.getString("title"));
                page.setState(rs2.getInt("state"));
            }
            rs2.close();
            xmlStmt.close();
            // Lade User_Data_Rights
            Hashtable<Long, FlagPair> userRights = new Hashtable<Long, FlagPair>();
            
            // One Statement serves both rights queries; rs1 is closed before the Statement runs
            // the group query.
            Statement stmt = conn.createStatement();
            ResultSet rs1 = stmt.executeQuery("select * from _" + systemID
                    + "_user_data_right" + " where dataID=" + page.getId());
            // Rights are keyed by userID. A repeated userID would replace the earlier FlagPair,
            // because Hashtable.put overwrites.
            while (rs1.next()) {
                FlagPair f = new FlagPair(rs1.getLong("rightEnabled"), rs1.getLong("rightDisabled"));
                userRights.put(new Long(rs1.getLong("userID")), f);
            }
            page.setUserPermissions(userRights);
            rs1.close();
            
            // Lade Group_Data_Rights
            Hashtable<Long, BitFlags> groupRights = new Hashtable<Long, BitFlags>();
            ResultSet rs3 = stmt.executeQuery("select * from _" + systemID + "_group_data_right"
                            + " where dataID=" + page.getId());
            // Each group's rights value becomes one BitFlags keyed by groupID, with the same
            // last-one-wins rule for repeated keys.
            while (rs3.next()) {
                BitFlags f = new BitFlags(rs3.getLong("rights"));
                groupRights.put(new Long(rs3.getLong("groupID")), f);
            }
            page.setGroupPermissions(groupRights);
            rs3.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(conn);
        }
        
        return page;
    }

    /**
     * Builds a Template from the backup row's ID, language and name. It then adds the current XML
     * ID, the current XSL ID, author, draft flag and notes, and the user and group rights. All of
     * these are looked up by dataID on its own pooled connection, leaving resultset on the
     * caller's.
     */
    private Template readTemplate(ResultSet resultset, long systemID) throws DatabaseException {
        
        Template template;
        
        // DB-Ressourcen
        Connection conn = null;
        ResultSet rs;
        
        try {
            conn = pool.getConnection();
            template = new Template();
            template.setId(resultset.getLong("ID"));
            template.setLanguage(resultset.getString("language"));
            template.setName(resultset.getString("name"));
           
            Statement stmt = conn.createStatement();
            
            // Lade XML
            PreparedStatement xmlStmt = conn.prepareStatement("select * from _" + systemID + "_xml where dataID=" + template.getId() + " and language=?");
            xmlStmt.setString(1, template.getLanguage());
            rs = xmlStmt.executeQuery();
            // Only the XML row's ID is taken for templates; the other XML fields readPage copies
            // are not read here.
            if (rs.next()) {
                template.setXMLID(rs.getLong("ID"));
            }
            rs.close();
            xmlStmt.close();

            // Lade XSL
            PreparedStatement xslStmt = conn.prepareStatement("select * from _" + systemID + "_xsl where dataID=" + template.getId() + " and language=?");
            xslStmt.setString(1, template.getLanguage());
            rs = xslStmt.executeQuery();
            // Only the first XSL row for this ID and language is used; draft is true only when the
            // column holds 1.
            if (rs.next()) {
                template.setXSLID(rs.getLong("ID"));
                template.setAuthorId(rs.getLong("authorId"));
                template.setDraft((rs.getInt("draft") == 1 ? true : false));
                template.setNotes(rs.getString("notes"));
            }
            rs.close();
            xslStmt.close();
            stmt.close();
            
            Hashtable<Long, FlagPair> userRights;
            Hashtable<Long, BitFlags> groupRights;
            // Lade User_Data_Rights
            stmt = conn.createStatement();
            userRights = new Hashtable<Long, FlagPair>();
            ResultSet rs1 = stmt.executeQuery("select * from _" + systemID + "_user_data_right" + " where dataID=" + template.getId());
            
            while (rs1.next()) {
                FlagPair f = new FlagPair(rs1.getLong("rightEnabled"), rs1.getLong("rightDisabled"));
                userRights.put(new Long(rs1.getLong("userID")), f);
            }
            template.setUserPermissions(userRights);
            rs1.close();
            
            
            // Lade Group_Data_Rights
            groupRights = new Hashtable<Long, BitFlags>();
            // Reuses stmt after rs1 is closed, collecting one BitFlags per groupID as readPage
            // does.
            ResultSet rs2 = stmt.executeQuery("select * from _" + systemID + "_group_data_right"
                    + " where dataID=" + template.getId());
           
            while (rs2.next()) {
                BitFlags f = new BitFlags(rs2.getLong("rights"));
                groupRights.put(new Long(rs2.getLong("groupID")), f);
            }
            template.setGroupPermissions(groupRights);
            rs2.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            pool.releaseConnection(conn);
        }
        return template;
    }

    /**
     * Copies ID and text from the current row into a new Token, then closes the caller's result
     * set, so no further rows can be read from it afterwards.
     */
    private Token readContent(ResultSet resultset, long systemID) throws DatabaseException {
        
        Token content = new Token();
        try {
            content.setId(resultset.getLong("ID"));
            content.setValue(resultset.getString("text"));
            resultset.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        return content;
    }

    /** Hält den Text eines Contents */
    private class ContentText implements Serializable {

        /**
         * Holds one content text; the empty default is replaced by whatever the constructor
         * receives, null included.
         */
        String text = "";

        ContentText(String text) {
            this.text = text;
        }
    }

    /**
     * Copies all backup tables of sourceDb into destDb, shifting the ids by
     * offset, and returns the highest id found in the copied tables.
     */
    public long copyBackups(String sourceDb, String destDb, long offset) throws DatabaseException {
        
        // Running maximum of the id column over the six destination tables; it starts at 0 and
        // only grows.
        long count = 0;
        
        Connection conn = null;
        Statement stmt;
        String sql;
        
        try {
            conn = pool.getConnection();
            stmt = conn.createStatement();
          
            
            // content backup
            ContentBackupTable contentTable = new ContentBackupTable(destDb);
            // CREATE TABLE ... SELECT builds the destination table from the source rows in one
            // statement. id always gets the offset added, while userID is shifted only when it is
            // non-zero, because MySQL's IF treats 0 and NULL as false. With offset 1000, id 5 and
            // userID 7 become 1005 and 1007; userID 0 stays 0 and a NULL userID becomes 0. The
            // source table name is sourceDb with the table's suffix appended directly.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                    .append(contentTable.getTableName())
                    .append(" SELECT ")
                    .append("id").append(" + ").append(offset).append(" AS id")
                    .append(", ")
                    .append("text")
                    .append(", ")
                    .append("date_of_backup")
                    .append(", ")
                    .append("IF (")
                    .append("userID").append(", ").append("userID").append(" + ").append(offset)
                    .append(", 0) AS userID ")
                    .append(" FROM ")
                    .append(sourceDb)
                    .append(contentTable.suffix())
                    .toString();
            stmt.executeUpdate(sql);
            // MAX over an empty destination table is SQL NULL, which getLong returns as 0, so an
            // empty table leaves count unchanged.
            ResultSet rs = stmt.executeQuery("SELECT MAX(" + "id" + ") FROM " + contentTable.getTableName());
            rs.next();
            count = Math.max(count, rs.getLong(1));

            // page backup
            PageBackupTable pageTable = new PageBackupTable(destDb);
            // Page backups shift sectionID, templateID, imageID and userID by the same
            // zero-preserving rule; name, link, language, flags, dates, z_index and state are
            // copied unchanged.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                    .append(pageTable.getTableName()).append(" SELECT ")
                    .append("id")
                    .append(" + ")
                    .append(offset).append(" AS id")
                    .append(", ")
                    .append("IF (")
                    .append("sectionID").append(", ").append("sectionID").append(" + ").append(offset).append(", 0) AS sectionID, ")
                    .append("name")
                    .append(", ")
                    .append("link")
                    .append(", ")
                    .append("IF (")
                    .append("templateID").append(", ").append("templateID").append(" + ").append(offset).append(", 0) AS templateID, ")
                    .append("language")
                    .append(", ")
                    .append("news")
                    .append(", ")
                    .append("main")
                    .append(", ")
                    .append("lastmodified")
                    .append(", ")
                    .append("hasimage")
                    .append(", ")
                    .append("hassummary")
                    .append(", ")
                    .append("IF (")
                    .append("imageID").append(", ").append("imageID").append(" + ").append(offset).append(", 0) AS imageID, ")
                    .append("date_of_backup")
                    .append(", ")
                    .append("IF (")
                    .append("userID").append(", ").append("userID").append(" + ").append(offset).append(", 0) AS userID, ")
                    .append("protected")
                    .append(", ")
                    .append("z_index")
                    .append(", ")
                    .append("iserrorpage")
                    .append(", ")
                    .append("state")
                    .append(" FROM ").append(sourceDb).append(pageTable.suffix())
                    .toString();
            stmt.executeUpdate(sql);
            // Running a new query on stmt closes the previous result set of that Statement, which
            // is why the earlier rs objects are not closed one by one.
            ResultSet rs2 = stmt.executeQuery("SELECT MAX(" + "id" + ") FROM " + pageTable.getTableName());
            rs2.next();
            count = Math.max(count, rs2.getLong(1));

            // copy section backup
            SectionBackupTable sectionTable = new SectionBackupTable(destDb);
            // Section backups shift sectionId, adminID and userID when non-zero; name, link,
            // status, date_of_backup, protected and z_index are kept as they are.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                    .append(sectionTable.getTableName())
                    .append(" SELECT ")
                    .append("id").append(" + ").append(offset).append(" AS id")
                    .append(", ")
                    .append("IF (")
                    .append("sectionId").append(", ").append("sectionId").append(" + ").append(offset).append(", 0) AS sectionId, ")
                    .append("name")
                    .append(", ")
                    .append("link")
                    .append(", ")
                    .append("status")
                    .append(", ")
                    .append("IF (")
                    .append("adminID").append(", ").append("adminID").append(" + ").append(offset).append(", 0) AS adminID, ")
                    .append("date_of_backup").append(", ")
                    .append("IF (")
                    .append("userID").append(", ").append("userID").append(" + ").append(offset).append(", 0) AS userID, ")
                    .append("protected").append(", ")
                    .append("z_index")
                    .append(" FROM ")
                    .append(sourceDb).append(sectionTable.suffix())
                    .toString();
            stmt.executeUpdate(sql);
            ResultSet rs3 = stmt.executeQuery("SELECT MAX(" + "id" + ") FROM " + sectionTable.getTableName());
            rs3.next();
            count = Math.max(count, rs3.getLong(1));
            

            // copy template backup
            TemplateBackupTable templateTable = new TemplateBackupTable(destDb);
            // Template backups shift userID and parent when non-zero; language, name and
            // date_of_backup are copied unchanged.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                    .append(templateTable.getTableName()).append(" SELECT ")
                    .append("id").append(" + ").append(offset).append(" AS id")
                    .append(", ")
                    .append("language").append(", ")
                    .append("name")
                    .append(", ")
                    .append("date_of_backup")
                    .append(", ")
                    .append("IF (").append("userID")
                    .append(", ").append("userID").append(" + ").append(offset).append(", 0) AS userID, ")
                    .append("IF (").append("parent")
                    .append(", ").append("parent").append(" + ").append(offset).append(", 0) AS parent ")
                    .append(" FROM ").append(sourceDb).append(templateTable.suffix())
                    .toString();
            stmt.executeUpdate(sql);
            ResultSet rs4 = stmt.executeQuery("SELECT MAX(" + "id" + ") FROM " + templateTable.getTableName());
            rs4.next();
            count = Math.max(count, rs4.getLong(1));
            
            // copy xml backup
            XmlBackupTable xmlTable = new XmlBackupTable(destDb);
            // XML backups shift contentID, dataID, authorID, userID and shadowPageId when
            // non-zero. Because every id column gets the same offset, a reference that matched a
            // copied id before still matches it after copying.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                    .append(xmlTable.getTableName())
                    .append(" SELECT ")
                    .append("id").append(" + ").append(offset).append(" AS id")
                    .append(", ")
                    .append("IF (").append("contentID").append(", ").append("contentID").append(" + ").append(offset).append(", 0) AS contentID, ")
                    .append("language").append(", ")
                    .append("IF (").append("dataID").append(", ").append("dataID").append(" + ").append(offset).append(", 0) AS dataID, ")
                    .append("state").append(", ")
                    .append("status").append(", ")
                    .append("begin_date").append(", ")
                    .append("end_date").append(", ")
                    .append("IF (").append("authorID").append(", ").append("authorID").append(" + ").append(offset).append(", 0) AS authorID, ")
                    .append("summary").append(", ")
                    .append("title").append(", ")
                    .append("last_modified")
                    .append(", ")
                    .append("date_of_backup")
                    .append(", ")
                    .append("IF (").append("userID").append(", ").append("userID").append(" + ").append(offset).append(", 0) AS userID, ")
                    .append("realname").append(", ")
                    .append("IF (").append("shadowPageId")
                    .append(", ").append("shadowPageId").append(" + ").append(offset).append(", 0) AS shadowPageId ")
                    .append(" FROM ").append(sourceDb).append(xmlTable.suffix())
                    .toString();
            stmt.executeUpdate(sql);
            ResultSet rs5 = stmt.executeQuery("SELECT MAX(" + "id" + ") FROM " + xmlTable.getTableName());
            rs5.next();
            count = Math.max(count, rs5.getLong(1));
            
            // copy xsl backup
            XslBackupTable xslTable = new XslBackupTable(destDb);
            // XSL backups shift contentID, dataID, xmlID, authorID and userID when non-zero;
            // notes, draft and the two dates are copied as they are.
            sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                    .append(xslTable.getTableName())
                    .append(" SELECT ")
                    .append("id").append(" + ").append(offset).append(" AS id")
                    .append(", ")
                    .append("IF (").append("contentID").append(", ").append("contentID").append(" + ").append(offset).append(", 0) AS contentID, ")
                    .append("language").append(", ")
                    .append("IF (").append("dataID").append(", ").append("dataID").append(" + ").append(offset).append(", 0) AS dataID, ")
                    .append("IF (").append("xmlID").append(", ").append("xmlID").append(" + ").append(offset).append(", 0) AS xmlID, ")
                    .append("IF (").append("authorID").append(", ").append("authorID").append(" + ").append(offset).append(", 0) AS authorID, ")
                    .append("notes").append(", ")
                    .append("draft").append(", ")
                    .append("last_modified")
                    .append(", ")
                    .append("date_of_backup")
                    .append(", ")
                    .append("IF (").append("userID").append(", ").append("userID").append(" + ").append(offset).append(", 0) AS userID ")
                    .append(" FROM ").append(sourceDb).append(xslTable.suffix())
                    .toString();
            stmt.executeUpdate(sql);
            ResultSet rs6 = stmt.executeQuery("SELECT MAX(" + "id" + ") FROM " + xslTable.getTableName());
            rs6.next();
            count = Math.max(count, rs6.getLong(1));
            
            
            stmt.close();
           
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            throw new DatabaseException("Unexpected error occured in copyBackups()" + ex.toString(), ex);
        } finally {
            pool.releaseConnection(conn);
        }
        
        // Largest id found across the six destination tables after the copy, or 0 if all of them
        // are empty.
        return count;
    }
    
}
