/*
 * Keeps one content module's mailing-list data in three tables per site and module: email
 * addresses, themes, and information rows that link an email id to a theme id with a status and in
 * and out dates. The database methods each borrow a connection from the shared ConnectionPool,
 * build one SQL statement from the site-prefixed table names and the column constants, run it and
 * hand the connection back. Most of them log failures and fall back to null, false or an empty
 * result, while the two filter queries wrap errors in DatabaseException. Tables are created only
 * by init, which also makes sure theme id 1 exists, so it has to run before the rest can find
 * their tables. Deleting a theme or an email's information carries on through follow-up calls to
 * the matching link or email rows, and the two filter queries share prepareFilter and orderBy to
 * build their WHERE and ORDER BY text.
 */
package net.fenlenex.cms.modules.subscribe2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.SubscribeFilterBean;
import net.fenlenex.cms.view.beans.SubscribeInformationBean;

/**
 * An instance is bound to the site id and module id given at construction and keeps no connection
 * or open statement between calls, so each method works on its own and they can be called in any
 * order once the tables exist.
 */
public class SubscribeBase {
    /** Holds value property siteId. */
    long siteId;

    /** Holds value property moduleId. */
    long moduleId;
    
    /** Holds table name for information about mails um themes. */
    private String tableInformation ="_subscribe_information_";
    
    /** Holds table name for emails.*/
    private String tableEmail ="_subscribe_email_";
    
    /** Holds table name for themes. */
    private String tableTheme ="_subscribe_theme_";
    
    /**Constant for table information field name.*/
    private static final String ID_INFORMATION_FIELD_NAME ="id";
    
     /**Constant for table information field name.*/
    private static final String EMAIL_ID_FIELD_NAME ="email_id";
    /**Constant for table information field name.*/
    private static final String THEME_ID_FIELD_NAME ="theme_id";
    /**Constant for table information field name.*/
    private static final String STATUS_FIELD_NAME ="status";

    /**Constant for email teble field name.*/
    private static final String DATEIN_FIELD_NAME ="date_in";
    /**
     * Unsubscribe time, a bigint in both the information and email tables defaulting to 0;
     * changeStatus fills it with System.currentTimeMillis() and writes 0 back when a subscription
     * is renewed.
     */
    private static final String DATEOUT_FIELD_NAME ="date_out";
    /**
     * The email, theme and information tables all name their key id, so a query joining two of
     * them must qualify it with a table name or alias, as getInformation and the em. labels in the
     * filter queries do.
     */
    private static final String ID_EMAIL_FIELD_NAME ="id";
    /**
     * Address column, varchar(255) without a uniqueness constraint, so the same address can be
     * stored twice; the lookup by address keeps the last matching row.
     */
    private static final String EMAIL_FIELD_NAME ="email";
    private static final String DATE_FIELD_NAME ="date";
    /**Constants for theme table*/
    private static final String ID_THEME_FIELD_NAME ="id";
    /**
     * Theme title column, varchar(255); selectAllTheme can sort by it.
     */
    private static final String THEME_FIELD_NAME ="theme";
    /**
     * Numeric ordering value for a theme; selectAllTheme uses it as the first or second sort key,
     * and init gives the common theme 0.
     */
    private static final String INDEX_FIELD_NAME ="ind";
    /**
     * Tinyint flag written with setBoolean and read back with getBoolean, so true is stored as 1
     * and false as 0.
     */
    private static final String AVAILABILITY_FIELD_NAME ="availability";
    
    
    /** Creates a new instance of SubscribeBase */
    public SubscribeBase(long siteId, long moduleId) {
        this.siteId = siteId;
        this.moduleId = moduleId;
        // Only the module id is appended here; every query adds the leading underscore and the
        // site id itself. For site 3 and module 7 this field becomes _subscribe_information_7 and
        // queries name the table _3_subscribe_information_7.
        tableInformation = new StringBuffer().append(tableInformation).append(moduleId).toString();
        tableEmail = new StringBuffer().append(tableEmail).append(moduleId).toString();
        // The theme table follows the same pattern, so different module ids on one site get
        // different table names and keep their rows apart.
        tableTheme = new StringBuffer().append(tableTheme).append(moduleId).toString();
    }
    
    /** Create tables if not they not exists.*/
    private void createTables(){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        
        Statement stmt_install = null;
        Statement stmtEmail_install = null;
        Statement stmtTheme_install = null;
        // The outer try only handles a failure to get a connection; the inner one handles SQL
        // errors once a connection is held, so the connection can still be released after a logged
        // SQL error.
        try {
        try {
            con = pool.getConnection();
            stmt_install = con.createStatement();
            stmtEmail_install = con.createStatement();
            stmtTheme_install = con.createStatement();
            StringBuffer hsql_install = new StringBuffer();
            StringBuffer emailsql = new StringBuffer();
            StringBuffer themesql = new StringBuffer();
            // Information table: auto-increment key, the linked email and theme ids, a tinyint
            // status and two bigint timestamps defaulting to 0. IF NOT EXISTS makes repeated init
            // calls leave existing tables and their rows alone.
            hsql_install.append("CREATE TABLE IF NOT EXISTS _")
                    .append(siteId)
                    .append(tableInformation)
                    .append(" ( ")
                    .append(ID_INFORMATION_FIELD_NAME)
                    .append(" bigint unsigned primary key auto_increment,")
                    .append(EMAIL_ID_FIELD_NAME)
                    .append(" bigint not null,")
                    .append(THEME_ID_FIELD_NAME)
                    .append(" bigint not null,")
                    .append(STATUS_FIELD_NAME)
                    .append(" tinyint not null,")
                    .append(DATEIN_FIELD_NAME)
                    .append(" bigint(20)  default 0 not null,")
                    .append(DATEOUT_FIELD_NAME)
                    .append(" bigint(20)  default 0 not null")
                    .append(" )");
            // Email table: auto-increment key, the address, a status and unsigned registration and
            // unsubscribe timestamps defaulting to 0.
            emailsql.append("CREATE TABLE IF NOT EXISTS _")
                    .append(siteId)
                    .append(tableEmail)
                    .append(" ( ")
                    .append(ID_EMAIL_FIELD_NAME)
                    .append(" bigint unsigned primary key auto_increment,")
                    .append(EMAIL_FIELD_NAME)
                    .append(" varchar(255) not null,")
                    .append(STATUS_FIELD_NAME)
                    .append(" tinyint not null,")
                    .append(DATEIN_FIELD_NAME)
                    .append(" bigint(20) unsigned not null default 0, ")
                    .append(DATEOUT_FIELD_NAME)
                    .append(" bigint(20) unsigned not null default 0")
                    .append(" )");
            
            // Theme table: auto-increment key, name, ordering index and availability flag; it has
            // no status or date columns, which lets getInformation read those unqualified from its
            // join.
            themesql.append("CREATE TABLE IF NOT EXISTS _")
                    .append(siteId)
                    .append(tableTheme)
                    .append(" ( ")
                    .append(ID_THEME_FIELD_NAME)
                    .append(" bigint unsigned primary key auto_increment,")
                    .append(THEME_FIELD_NAME)
                    .append(" varchar(255) not null,")
                    .append(INDEX_FIELD_NAME)
                    .append(" bigint not null,")
                    .append(AVAILABILITY_FIELD_NAME)
                    .append(" tinyint not null")
                    .append(" )");
            
            // The three statements run in this order; if one throws, the later ones are skipped
            // and the exception is only logged, so init carries on with whatever tables exist.
            stmt_install.executeUpdate(hsql_install.toString());
            stmtEmail_install.executeUpdate(emailsql.toString());
            stmtTheme_install.executeUpdate(themesql.toString());
            // Closing here and again through closeStatement in the finally block means each
            // statement is closed on success and on error alike.
            stmt_install.close();
            stmtEmail_install.close();
            stmtTheme_install.close();
        }catch (SQLException e) {
            Log2.logError(this.getClass(), e);
        }finally{
            ConnectionPool.closeStatement(stmt_install);
            ConnectionPool.closeStatement(stmtEmail_install);
            ConnectionPool.closeStatement(stmtTheme_install);
        }
        // Release sits after the inner try, so it runs after success or a logged SQL error; it is
        // skipped only when getConnection itself throws, and then con is still null.
        pool.releaseConnection(con);        
        }catch (GetConnectionException getEx) {
             Log2.logError(this.getClass(), getEx);
        }
    }
    
    /**Drop tables from data base.*/
    private void dropTables(){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt_drop = null;
        try {
        try {
            con = pool.getConnection();
            stmt_drop = con.createStatement();
            StringBuffer hsql_install = new StringBuffer();
            StringBuffer emailsql =new StringBuffer();
            StringBuffer themesql =new StringBuffer();
            // DROP TABLE IF EXISTS keeps a call on a missing table from raising an error, so
            // destroy can run more than once.
            hsql_install.append("DROP TABLE IF EXISTS _").append(siteId).append(tableInformation);
            emailsql.append("DROP TABLE IF EXISTS _").append(siteId).append(tableEmail);
            themesql.append("DROP TABLE IF EXISTS _").append(siteId).append(tableTheme);
            // One statement object runs all three drops in sequence; a failure on one skips the
            // drops after it.
            stmt_drop.executeUpdate(hsql_install.toString());
            stmt_drop.executeUpdate(emailsql.toString());
            stmt_drop.executeUpdate(themesql.toString());
            stmt_drop.close();
       }catch (SQLException e) {
             Log2.logError(this.getClass(), e);
       } 
        }catch (GetConnectionException getEx) {
         Log2.logError(this.getClass(), getEx);
        }finally{
          // This finally wraps both try levels, so closing and release run on every path,
          // including when getConnection failed and con is still null.
          ConnectionPool.closeStatement(stmt_drop);
          ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**Creates tables if they not exist and adds the common theme if it is missing.*/
    public void init(){
        // Table creation comes first because selectTheme and addTheme need the theme table to
        // exist.
        createTables();
        // Theme id 1 is the common theme that prepareFilter treats as no theme filter. selectTheme
        // also returns null after a logged query error, so a failed lookup leads to an insert
        // attempt as well.
        Theme theme = selectTheme(1);
        if(theme ==null){
            // The new theme gets no id; addTheme does not write the key, so the database assigns
            // it through the auto-increment column.
            theme = new Theme();
            theme.setThemeName("commonTheme");
            theme.setAvailability(true);
            theme.setIndex(0);
            addTheme(theme);
        }  
    }
    /** Drop table if thei exists.*/ 
    public void destroy(){
        // Drops all three tables with their rows; init must run again before this instance can
        // store anything.
        dropTables();
    }
    /**Clears tables.*/
    public void clearTables(){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        
        Statement stmt_install = null;
        Statement stmtEmail_install = null;
        Statement stmtTheme_install = null;
        try {
        try {
            con = pool.getConnection();
            stmt_install = con.createStatement();
            stmtEmail_install = con.createStatement();
            stmtTheme_install = con.createStatement();
            StringBuffer hsql_install = new StringBuffer();
            StringBuffer emailsql = new StringBuffer();
            StringBuffer themesql = new StringBuffer();
            // DELETE without WHERE removes every row but keeps the tables, unlike destroy; the
            // common theme goes too, and only a later init call adds it back.
            hsql_install.append("DELETE FROM _")
                    .append(siteId)
                    .append(tableInformation);
            emailsql.append("DELETE FROM _")
                    .append(siteId)
                    .append(tableEmail);
            
            themesql.append("DELETE FROM _")
                    .append(siteId)
                    .append(tableTheme);
            
            // Each DELETE has its own statement, but they run one after another, so an error on
            // the information table skips clearing the email and theme tables.
            stmt_install.executeUpdate(hsql_install.toString());
            stmtEmail_install.executeUpdate(emailsql.toString());
            stmtTheme_install.executeUpdate(themesql.toString());
            stmt_install.close();
            stmtEmail_install.close();
            stmtTheme_install.close();
        }catch (SQLException e) {
            Log2.logError(this.getClass(), e);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(this.getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt_install);
            ConnectionPool.closeStatement(stmtEmail_install);
            ConnectionPool.closeStatement(stmtTheme_install);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**
     * Adds new Email
     * @param email info about email
     */
    public void addEmail(Email email){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        PreparedStatement ps =null;
        try {
        try {
        con = pool.getConnection();
        StringBuffer sb = new StringBuffer();
        // MySQL INSERT ... SET form; the id column is left out, so the auto-increment key supplies
        // it and any id already on the Email object is ignored.
        sb.append("INSERT INTO _")
                .append(siteId)
                .append(tableEmail)
                .append(" SET ")
                .append(EMAIL_FIELD_NAME)
                .append(" = ?,")
                .append(STATUS_FIELD_NAME)
                .append(" = ?,")
                .append(DATEIN_FIELD_NAME)
                .append(" = ?,")
                .append(DATEOUT_FIELD_NAME)
                .append(" = ?");
        // All four values are bound as parameters, so the address text never becomes part of the
        // SQL string.
        ps = con.prepareStatement(sb.toString());
        ps.setString(1, email.getEmail());
        // Status goes in as a boolean and lands in the tinyint column as 1 or 0, the value the
        // status = 1 checks in other queries compare against.
        ps.setBoolean(2, email.isStatus());
        // Both dates are stored as given, as longs; 0 is what the column default and changeStatus
        // use for an unset date.
        ps.setLong(3, email.getDateRedistration());
        ps.setLong(4, email.getDateUnsubscribe());
        ps.executeUpdate();
        ps.close();
        }catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(ps);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**
     * Deletes email
     * @param id id of email.
     */
    public void deleteEmail(long id){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        StringBuffer sb = new StringBuffer();
        // Removes only the email row; information rows pointing at this id stay, so
        // deleteInformation is the path that clears both. The id is written into the SQL text as a
        // number, and an id with no row deletes nothing without error.
        sb.append("DELETE FROM _")
                .append(siteId)
                .append(tableEmail)
                .append(" WHERE ")
                .append(ID_EMAIL_FIELD_NAME)
                .append(" = ")
                .append(id);
        stmt.executeUpdate(sb.toString());
        stmt.close();
        }catch (SQLException sqlEx) {
             Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**Adds new theme. 
     *@param theme info about theme.
     */
    public void addTheme(Theme theme){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        PreparedStatement ps =null;
        try {
        try {
        con = pool.getConnection();
        StringBuffer sb = new StringBuffer();
        // INSERT ... SET with bound name, availability and index; the key comes from the
        // auto-increment column.
        sb.append("INSERT INTO _")
                .append(siteId)
                .append(tableTheme)
                .append(" SET ")
                .append(THEME_FIELD_NAME)
                .append(" = ?, ")
                .append(AVAILABILITY_FIELD_NAME)
                .append(" = ?, ")
                .append(INDEX_FIELD_NAME)
                .append(" = ?");
        ps = con.prepareStatement(sb.toString());
        ps.setString(1, theme.getThemeName());
        // Availability is read through isAvaiable and stored as a tinyint 1 or 0.
        ps.setBoolean(2, theme.isAvaiable());
        ps.setLong(3, theme.getIndex());
        ps.executeUpdate();
        ps.close();
        }catch (SQLException sqlEx) {
            Log2.logError(this.getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(this.getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(ps);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**
     * Updates theme.
     * @param theme info about theme.
     */
    public void updateTheme(Theme theme){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        PreparedStatement ps =null;
        try {
        try {
        con = pool.getConnection();
        
        StringBuffer sb = new StringBuffer();
        // The row is picked by the theme's id, appended into the SQL text, while name,
        // availability and index are bound; all three columns are overwritten, so the Theme must
        // carry every current value. An id with no row changes nothing and raises no error.
        sb.append(" UPDATE  _")
                .append(siteId)
                .append(tableTheme)
                .append(" SET ")
                .append(THEME_FIELD_NAME)
                .append(" = ?, ")
                .append(AVAILABILITY_FIELD_NAME)
                .append(" = ?, ")
                .append(INDEX_FIELD_NAME)
                .append(" = ?")
                .append(" WHERE ")
                .append(ID_THEME_FIELD_NAME)
                .append(" = ")
                .append(theme.getId());
        
        ps = con.prepareStatement(sb.toString());
        ps.setString(1, theme.getThemeName());
        ps.setBoolean(2, theme.isAvaiable());
        ps.setLong(3, theme.getIndex());
        ps.executeUpdate();
        ps.close();
        }catch (SQLException sqlEx) {
            Log2.logError(this.getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(this.getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(ps);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**
     * Updates email
     * @param email info about email.
     */
    public void updateEmail(Email email){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        PreparedStatement ps =null;
        try {
        try {
        con = pool.getConnection();
        
        StringBuffer sb = new StringBuffer();
        // Overwrites address, status and both dates of the row whose id is on the Email, so pass a
        // fully loaded object such as one from selectEmail; changeStatus does exactly that.
        sb.append(" UPDATE  _")
                .append(siteId)
                .append(tableEmail)
                .append(" SET ")
                .append(EMAIL_FIELD_NAME)
                .append(" = ?, ")
                .append(STATUS_FIELD_NAME)
                .append(" = ?, ")
                .append(DATEIN_FIELD_NAME)
                .append(" = ?,")
                .append(DATEOUT_FIELD_NAME)
                .append(" = ?")
                .append(" WHERE ")
                .append(ID_EMAIL_FIELD_NAME)
                .append(" = ")
                .append(email.getId());
        
        
        ps = con.prepareStatement(sb.toString());
        ps.setString(1, email.getEmail());
        ps.setBoolean(2, email.isStatus());
        ps.setLong(3, email.getDateRedistration());
        ps.setLong(4, email.getDateUnsubscribe());
        ps.executeUpdate();
        ps.close();
        }catch (SQLException sqlEx) {
            Log2.logError(this.getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(this.getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(ps);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /**
     * Deletes theme by id.
     * @param id theme id.
     */
    public void deleteTheme(long id){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        StringBuffer sb = new StringBuffer();
        // Deletes the theme row by its id, written into the SQL text as a number.
        sb.append("DELETE FROM _")
                .append(siteId)
                .append(tableTheme)
                .append(" WHERE ")
                .append(ID_THEME_FIELD_NAME)
                .append(" = ")
                .append(id);
        stmt.executeUpdate(sb.toString());
        stmt.close();
        }catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        // Called after the finally block, so the theme's information rows are removed through a
        // second connection even when the theme delete itself failed and was logged.
        deleteThemeInformation(id);
    }
    
    /**
     * * Sellects all themen and returns array of them.
     * @return array of themes.
     */
    public Theme[] selectAllTheme(boolean orderByName, boolean orderByIndex,boolean directDESC){
        // Rows are gathered here so the method can return whatever was read before an error.
        ArrayList arrayList = new ArrayList();
        String sqlOrderByName="";
        String sqlOrderByIndex = "";
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        String direct;
        // The same direction word applies to both sort keys.
        if(directDESC){
            direct=" DESC ";
        }else{
            direct=" ASC ";
        }
        if(orderByName){
            // With both keys this ends in a comma so the index clause can follow without a second
            // ORDER BY; name descending plus index yields ' ORDER BY theme DESC , '.
            sqlOrderByName = new StringBuffer().append(" ORDER BY ").append(THEME_FIELD_NAME).append(direct).append(orderByIndex?", ":" ").toString();
        }
        if(orderByIndex){
            // when ordering by name too, the index is only a second sort key
            sqlOrderByIndex =  new StringBuffer().append(orderByName?"":" ORDER BY ").append(INDEX_FIELD_NAME).append(direct).append(" ").toString();
        }
        StringBuffer sql = new StringBuffer();
        // With both flags and directDESC true the query is SELECT * FROM _3_subscribe_theme_7
        // ORDER BY theme DESC , ind DESC; with only orderByIndex and ascending it ends ORDER BY
        // ind ASC; with neither flag no ORDER BY is added and the database picks the order.
        sql.append("SELECT * FROM _")
            .append(siteId)
            .append(tableTheme)
            .append(sqlOrderByName)
            .append(sqlOrderByIndex);
            ResultSet rs = stmt.executeQuery(sql.toString());
        while (rs.next()) {
            Theme t = new Theme();
            // Columns are read by name, so the column order of the table does not matter.
            t.setId(rs.getLong(ID_THEME_FIELD_NAME));
            t.setThemeName(rs.getString(THEME_FIELD_NAME));
            t.setIndex(rs.getLong(INDEX_FIELD_NAME));
            t.setAvailability(rs.getBoolean(AVAILABILITY_FIELD_NAME));
            arrayList.add(t);
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
              Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        // Returns an empty array, not null, when nothing was read or the connection failed.
        return (Theme[]) arrayList.toArray(new Theme[0]);
    }
    /**
     * Selects all emails.
     * @param byEmail oreder by email. in other case order by id of emails.
     * @param directDESC direct. if true direct DESC in other case ACS 
     * @return list of emails.
     */
    
    public ArrayList selectAllEmail(boolean byEmail, boolean directDESC){
        ArrayList arrayList = new ArrayList();
        String sqlOrderByEmail="";
        String sqlOrderById = "";
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        String direct;
        if(directDESC){
            direct=" DESC ";
        }else{
            direct=" ASC ";
        }
        // Only byEmail adds an ORDER BY; when it is false the query has no ORDER BY at all, rows
        // come in whatever order the database returns, and directDESC has no effect.
        if(byEmail){
            sqlOrderByEmail = new StringBuffer().append(" ORDER BY ").append(EMAIL_FIELD_NAME).append(direct).append(" ").toString();
        }
       
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM _")
            .append(siteId)
            .append(tableEmail)
            .append(sqlOrderByEmail);
            
            ResultSet rs = stmt.executeQuery(sql.toString());
        while (rs.next()) {
            Email email = new Email();
            email.setId(rs.getLong(ID_EMAIL_FIELD_NAME));
            email.setEmail(rs.getString(EMAIL_FIELD_NAME));
            email.setDateRedistration(rs.getLong(DATEIN_FIELD_NAME));
            email.setDateUnsubscribe(rs.getLong(DATEOUT_FIELD_NAME));
            // Status is read back as a boolean, so a stored 1 becomes true.
            email.setStatus(rs.getBoolean(STATUS_FIELD_NAME));
            arrayList.add(email);
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
              Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        }
        // A raw ArrayList of Email objects, empty after a failure.
        return arrayList;
    }
    /**Returns list of emails which send to concrete theme.
     * @param id id of theme.
     * @return list of emails.
     */
    public String [] getEmailsOfTheme(long id){
        StringBuffer buff = new StringBuffer("");
        Connection con = null;
        ArrayList arrayList = new ArrayList();
        Statement stmt = null;
        try {
                // A single try catches Exception, so connection failures, SQL errors and anything
                // else are logged the same way and the method returns what was gathered.
                con = ConnectionPool.getInstance().getConnection();
                stmt = con.createStatement();
                StringBuffer query = new StringBuffer();
                // Joins emails to information rows on email id and keeps only rows for this theme
                // with status 1; DISTINCT drops repeats when one address has several matching
                // rows. For theme 4 on site 3, module 7: SELECT distinct em.email FROM
                // _3_subscribe_email_7 as em, _3_subscribe_information_7 as th where th.theme_id=4
                // and th.email_id = em.id and th.status=1.
                query.append("SELECT  distinct em.")
                        .append(EMAIL_FIELD_NAME)
                        .append(" FROM  _")
                        .append(siteId)
                        .append(tableEmail)
                        .append(" as em,  _")
                        .append(siteId)
                        .append(tableInformation)
                        .append(" as th where th.")
                        .append(THEME_ID_FIELD_NAME)
                        .append("=")
                        .append(id)
                        .append(" and th.")
                        .append(EMAIL_ID_FIELD_NAME)
                        .append(" = em.")
                        .append(ID_EMAIL_FIELD_NAME)
                        .append(" ")
                        .append("and th.")
                        .append(STATUS_FIELD_NAME)
                        .append("=1");
                 
                ResultSet rs = stmt.executeQuery(query.toString());
                while (rs.next()) {
                    arrayList.add(rs.getString("em."+EMAIL_FIELD_NAME));
                }
                rs.close();
                stmt.close();
                
            } catch (Exception e) { 
                Log2.logError(this.getClass(),e);
            } 
            finally {
                ConnectionPool.closeStatement(stmt);
                ConnectionPool.getInstance().releaseConnection(con);
            }
            
        // Addresses only, in database order; empty when the theme has no subscribed emails or the
        // query failed.
        return (String[]) arrayList.toArray(new String[0]);
    }
    
    /**
     * * Select theme by id.
     * @param id id of theme.
     * @return theme.
     */
    public Theme selectTheme(long id){
        Theme th = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        // The id is concatenated as a number; as the key is unique, at most one row comes back.
        ResultSet rs = stmt.executeQuery("SELECT * FROM _"+siteId+tableTheme +" WHERE "+ID_THEME_FIELD_NAME+" = "+id);
        // Each row replaces th, so with no row it stays null.
        while (rs.next()) {
            th = new Theme();
            th.setId(rs.getLong(ID_THEME_FIELD_NAME));
            th.setThemeName(rs.getString(THEME_FIELD_NAME));
            th.setIndex(rs.getLong(INDEX_FIELD_NAME));
            th.setAvailability(rs.getBoolean(AVAILABILITY_FIELD_NAME));
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        // null means either no such theme or a logged failure; callers such as init cannot tell
        // the two apart.
        return th;
    }
    
    /**
     * Selects Email by id.
     * @param id id of email.
     * @return email.
     */
    public Email selectEmail(long id){
        Email email = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        // Lookup by the unique key, so at most one row; the result stays null when no row matches
        // or the query fails.
        ResultSet rs = stmt.executeQuery("SELECT * FROM _"+siteId+tableEmail +" WHERE "+ID_EMAIL_FIELD_NAME+" = "+id);
        while (rs.next()) {
            email = new Email();
            email.setId(rs.getLong(ID_EMAIL_FIELD_NAME));
            email.setEmail(rs.getString(EMAIL_FIELD_NAME));
            email.setDateRedistration(rs.getLong(DATEIN_FIELD_NAME));
            email.setDateUnsubscribe(rs.getLong(DATEOUT_FIELD_NAME));
            email.setStatus(rs.getBoolean(STATUS_FIELD_NAME));
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        // null when the id is unknown or an error was logged.
        return email;
    }
    
    /**Selects email 
     * @param mail email address.
     * @return found email.
     */
    public Email selectEmail(String mail){
        
        Email email = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        PreparedStatement stmt = null;
        try {
        try {
        con = pool.getConnection();
        // The address is bound as a parameter. Because the email column has no unique key, several
        // rows can match, and the loop below keeps the last one read.
        stmt = con.prepareStatement("SELECT * FROM _"+siteId+tableEmail +" WHERE "+EMAIL_FIELD_NAME+" = ?");
        stmt.setString(1, mail);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            email = new Email();
            email.setId(rs.getLong(ID_EMAIL_FIELD_NAME));
            email.setEmail(rs.getString(EMAIL_FIELD_NAME));
            email.setDateRedistration(rs.getLong(DATEIN_FIELD_NAME));
            email.setDateUnsubscribe(rs.getLong(DATEOUT_FIELD_NAME));
            email.setStatus(rs.getBoolean(STATUS_FIELD_NAME));
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
           Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        return email;
    }
    
    /**
     * Checks if email exists and return true then, in other case return false.
     * @param mail email.
     * @return true in case email exists into tabe of mails, false in other way.
     */
    public boolean isEmailPrecent(String mail){
        boolean retvl = false;
        PreparedStatement stmt = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        try {
        try {
        con = pool.getConnection();
        ResultSet rs;
        StringBuffer stringBuff = new StringBuffer();
        stringBuff.append("SELECT * FROM _")
            .append(siteId)
            .append(tableEmail)
            .append(" WHERE ")
            .append(EMAIL_FIELD_NAME)
            .append(" = ?");
        stmt = con.prepareStatement(stringBuff.toString());
        stmt.setString(1, mail);
        // Any matching row sets the flag; the row values themselves are not read.
        rs = stmt.executeQuery();
        while(rs.next()){
                retvl = true;
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
            // An SQL error reports false, so an absent address and a failed lookup look the same
            // to the caller.
            retvl=false;
             Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
            // Returning from the catch still runs the finally block, so close and release happen
            // first.
            return false;
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        return retvl;
    }
    
    /** 
     * Add new information about email and theme.
     * @param info information.
     * @return true in case if information added.
     */
    public boolean addInformation(Information info){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        PreparedStatement ps =null;
        int num = 0;
        try {
        try {
        con = pool.getConnection();
        StringBuffer sb = new StringBuffer();
        // Chooses between update and insert: isEmailThemePrecent, on its own connection, checks
        // whether this email-and-theme pair already has a row. If that check fails it reports
        // false, so the insert branch is taken.
        if(isEmailThemePrecent(info.getEmailId(),info.getThemeId())){
            // The update changes status and both dates of every row with this email id and theme
            // id; the ids are written into the SQL text.
            sb.append(" UPDATE  _")
                    .append(siteId)
                    .append(tableInformation)
                    .append(" SET ")
                    .append(STATUS_FIELD_NAME)
                    .append(" = ?, ")
                    .append(DATEIN_FIELD_NAME)
                    .append(" = ?, ")
                    .append(DATEOUT_FIELD_NAME)
                    .append(" = ? ")
                    .append(" WHERE ")
                    .append(THEME_ID_FIELD_NAME)
                    .append(" = ")
                    .append(info.getThemeId())
                    .append(" AND ")
                    .append(EMAIL_ID_FIELD_NAME)
                    .append(" = ")
                    .append(info.getEmailId());
            
            ps = con.prepareStatement(sb.toString());
            ps.setBoolean(1, info.isStatus());
            // set date in 
            ps.setLong(2, info.getDateIn());
            // set date out
            ps.setLong(3, info.getDateOut());
        }else{
            // A new link row with both ids, status and dates bound; the key comes from the
            // auto-increment column.
            sb.append("INSERT INTO _")
                    .append(siteId)
                    .append(tableInformation)
                    .append(" SET ")
                    .append(EMAIL_ID_FIELD_NAME)
                    .append(" = ?,")
                    .append(THEME_ID_FIELD_NAME)
                    .append(" = ?,")
                    .append(STATUS_FIELD_NAME)
                    .append(" = ?,")
                    .append(DATEIN_FIELD_NAME)
                    .append(" = ?,")
                    .append(DATEOUT_FIELD_NAME)
                    .append(" = ? ");
            
            ps = con.prepareStatement(sb.toString());
            ps.setLong(1, info.getEmailId());
            ps.setLong(2, info.getThemeId());
            ps.setBoolean(3, info.isStatus());
            // set date in 
            ps.setLong(4, info.getDateIn());
            // set date out
            ps.setLong(5, info.getDateOut());
        }
        ps.executeUpdate();
        ps.close();
        }catch (SQLException  sqlEx) {
            Log2.logError(getClass(), sqlEx);
            // Returns false after logging an SQL error; the finally block still closes and
            // releases first.
            return false;
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
            return false;
        }finally{
            ConnectionPool.closeStatement(ps);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        // true means the statement ran without an exception.
        return true;
    }
    
    /**
     * Removes information about email and then the email itself.
     * @param emailId id of email.
     */
    public void deleteInformation(long emailId){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        StringBuffer sb = new StringBuffer();
        // Removes every information row for the email, whatever its theme or status.
        sb.append("DELETE FROM _")
                .append(siteId)
                .append(tableInformation)
                .append(" WHERE ")
                .append(EMAIL_ID_FIELD_NAME)
                .append(" = ")
                .append(emailId);
        stmt.executeUpdate(sb.toString());
        stmt.close();
        }catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
             Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        }
        // The email row is deleted afterwards through its own connection, and this runs even if
        // the information delete failed.
        deleteEmail(emailId);
    }
    
    /**
     * Removes information by theme id.
     * @param idTheme id of theme.
     */
    public void deleteThemeInformation(long idTheme){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        Statement stmt = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        StringBuffer sb = new StringBuffer();
        // Removes every information row for the theme, leaving the emails themselves in place;
        // deleteTheme calls this after removing the theme row.
        sb.append("DELETE FROM _")
                .append(siteId)
                .append(tableInformation)
                .append(" WHERE ")
                .append(THEME_ID_FIELD_NAME)
                .append(" = ")
                .append(idTheme);
        stmt.executeUpdate(sb.toString());
        stmt.close();
        }catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    
    /** 
     * Returns all information about email (in what themes it is, from what time ect.). Returns array of information.
     * @param emailId - id of email.
     * @return array of informations.
     */
    public Information[] getInformation(long emailId){
        ArrayList arrayList = new ArrayList();
        Statement stmt = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        try {
        try {
        con = pool.getConnection();
        stmt = con.createStatement();
        StringBuffer sql = new StringBuffer();
        // Joins information rows to their themes so each result carries the theme name. For email
        // 12 on site 3, module 7: SELECT * FROM _3_subscribe_information_7, _3_subscribe_theme_7
        // WHERE email_id = 12 AND theme_id = _3_subscribe_theme_7.id. Links whose theme row is
        // gone drop out of the join.
        sql.append("SELECT * FROM _")
                .append(siteId)
                .append(tableInformation)
                .append(", _")
                .append(siteId)
                .append(tableTheme)
                .append(" WHERE ")
                .append(EMAIL_ID_FIELD_NAME)
                .append(" = ")
                .append(emailId)
                .append(" AND ")
                .append(THEME_ID_FIELD_NAME)
                .append(" = ")
                .append("_")
                .append(siteId)
                .append(tableTheme)
                .append(".")
                .append(ID_THEME_FIELD_NAME);
        
        ResultSet rs = stmt.executeQuery(sql.toString());
        while (rs.next()) {
            Information info = new Information();
            // Both tables have an id column, so the label is qualified with the information table
            // name to read the link's own key, not the theme's.
            info.setId(rs.getLong("_"+siteId+tableInformation+"."+ID_INFORMATION_FIELD_NAME));
            // status, date_in, date_out, theme_id and email_id exist only in the information table
            // and theme only in the theme table, so these unqualified labels are unambiguous.
            info.setStatus(rs.getBoolean(STATUS_FIELD_NAME));
            info.setDateIn(rs.getLong(DATEIN_FIELD_NAME));
            info.setDateOut(rs.getLong(DATEOUT_FIELD_NAME));
            info.setThemeId(rs.getLong(THEME_ID_FIELD_NAME));
            info.setThemeName(rs.getString(THEME_FIELD_NAME));
            info.setEmailId(rs.getLong(EMAIL_ID_FIELD_NAME));
            arrayList.add(info);
        }
        rs.close();
        stmt.close();
        }catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        
        return  (Information[]) arrayList.toArray(new Information[0]);
    }
    /**
     * Checks if email is subscribed.
     * @param emailId id of email.
     * @return true if email status is subscribed, otherwise returns false.
     */
    public boolean isSubscribe(long emailId){
        boolean result =false;
        Statement stmt = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        try {
        try {
        con = pool.getConnection();
        StringBuffer stringBuff = new StringBuffer();
        // Looks for any information row of this email with status 1, in any theme.
        stringBuff.append("SELECT * FROM _")
            .append(siteId)
            .append(tableInformation)
            .append(" WHERE ")
            .append(EMAIL_ID_FIELD_NAME)
            .append(" = ")
            .append(emailId)
            .append(" AND ")
            .append(STATUS_FIELD_NAME)
            .append(" = 1");
        stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(stringBuff.toString());
        // One row is enough, so only the first is checked.
        if(rs.next()){
            result=true;
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
            result=false;
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
            Log2.logError(getClass(), getEx);
            return false;
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        return result;
    }
    
    
    /** 
     * Sets new status for emails to themes what belongs to id array. 
     * @param emailId - id of email.
     * @param infoArray - array of Informations.
     * @param status - new status.
     */
    public void changeStatus(long emailId, Information[] infoArray, boolean status){
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        String changedDate = "";
        PreparedStatement ps = null;
        String subSql="";
        try {
        try {
        // Subscribing stamps date_in and unsubscribing stamps date_out; the column name is chosen
        // here and put into the SQL text.
        String setDate = status?"date_in":"date_out";
        con = pool.getConnection();
        // infoArray must not be null: its length is read before any check, and a
        // NullPointerException is not caught here.
        String whr = "";
        // Builds an OR list of the information ids. For example, ids 5 and 9 give "id = 5 OR id =
        // 9 ". The list is wrapped in parentheses below so the OR does not bind against the email
        // and status conditions.
        for(int i =0; i<infoArray.length; i++){
            if(i<infoArray.length-1){
                whr=new StringBuffer().append(whr).append("id = ").append(infoArray[i].getId()).append(" OR ").toString();
            }else{
                whr=new StringBuffer().append(whr).append("id = ").append(infoArray[i].getId()).append(" ").toString();
            }
        }
        StringBuffer sql = new StringBuffer();
        // For status true, ids 5 and 9 and email 12 on site 3, module 7 the statement is UPDATE
        // _3_subscribe_information_7 SET status = ?, date_in = ? , date_out = 0 WHERE (id = 5 OR
        // id = 9 ) AND email_id = 12 AND status <> 1. The email_id condition limits the change to
        // this email's rows, and status <> skips rows already at the target status so their dates
        // are kept.
        sql.append(" UPDATE  _")
                .append(siteId)
                .append(tableInformation)
                .append(" SET ")
                .append(STATUS_FIELD_NAME)
                .append(" = ?, ")
                .append(setDate)
                .append(" = ? ")
                .append((status?", date_out = 0":""))
                .append(" WHERE (")
                .append(whr)
                .append(")")
                .append(" AND ")
                .append(EMAIL_ID_FIELD_NAME)
                .append(" = ")
                .append(emailId)
                .append(" AND ")
                .append(STATUS_FIELD_NAME)
                .append(" <> ")
                .append((status?"1":"0"));
        
        ps = con.prepareStatement(sql.toString());
        ps.setBoolean(1, status);
        // The timestamp is milliseconds since the epoch from System.currentTimeMillis().
        ps.setLong(2,System.currentTimeMillis());
        // An empty array leaves whr empty and the update is skipped; the email row below is still
        // changed.
        if(!whr.equals("")){
            ps.executeUpdate();
        }
        ps.close();
        // The email's own status and dates are then set, through the separate connections of
        // selectEmail and updateEmail, whether or not any information row changed. Subscribing
        // sets the registration time to now and clears the unsubscribe time; unsubscribing only
        // sets the unsubscribe time.
        Email email = selectEmail(emailId);
        if(email !=null){
                email.setStatus(status);
                if(status){ 
                    // A separate currentTimeMillis call, so the email's time can be a few
                    // milliseconds later than the information rows'.
                    long dateIn = System.currentTimeMillis();
                    email.setDateRedistration(dateIn);
                    email.setDateUnsubscribe(0);
                }else{
                    long dateOut = System.currentTimeMillis();
                    email.setDateUnsubscribe(dateOut);
                }
                updateEmail(email);
            }
        }catch (SQLException sqlEx) {
            Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
             Log2.logError(getClass(), getEx);
        }finally{
            ConnectionPool.closeStatement(ps);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
    }
    /**
     * Checks if information about the email and the theme exists.
     * @return true in case the email has a record for this theme.
     */
    public boolean isEmailThemePrecent(long emailId, long themeId){
        boolean result =false;
        Statement stmt = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        try {
        try {
        con = pool.getConnection();
        StringBuffer stringBuff = new StringBuffer();
        // Matches the exact email id and theme id pair; addInformation relies on it to choose
        // between UPDATE and INSERT.
        stringBuff.append("SELECT * FROM _")
            .append(siteId)
            .append(tableInformation)
            .append(" WHERE ")
            .append(EMAIL_ID_FIELD_NAME)
            .append(" = ")
            .append(emailId)
            .append(" AND ")
            .append(THEME_ID_FIELD_NAME)
            .append(" = ")
            .append(themeId);
        stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(stringBuff.toString());
        while(rs.next()){
                result=true;
        }
        rs.close();
        stmt.close();
        } catch (SQLException sqlEx) {
            result=false;
             Log2.logError(getClass(), sqlEx);
        } 
        }catch (GetConnectionException getEx) {
             Log2.logError(getClass(), getEx);
             return false;
        }finally{
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        } 
        return result;
    }
    
    /**
     * Selecting information about emails according filters.
     * @param filter determining filters.
     * @throws DatabaseException thrown in case of errors.
     * @return Information.
     */
    public SubscribeInformationBean[] getFilteringListOfInformation(SubscribeFilterBean filter) throws DatabaseException {
        // Starts as an empty array and is replaced only once the query has been read, so the
        // method never returns null.
        SubscribeInformationBean[] result =new SubscribeInformationBean[0];
        ArrayList infoArray = new ArrayList();
        Connection con = null;
        Statement stmt = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            stmt = con.createStatement();
            String orderBy;
            
            // prepareFilter returns the bare conditions joined by AND, or an empty string when the
            // filter is inactive or sets nothing, in which case no WHERE is added.
            String whereClause = prepareFilter(filter);
            if(whereClause.length() > 0){
                whereClause = new StringBuffer().append(" WHERE ").append(whereClause).toString();
            }
            orderBy = orderBy(filter);
            // orderBy is reused to hold the whole tail of the query: the WHERE clause followed by
            // the ORDER BY clause.
            orderBy = new StringBuffer().append(whereClause).append(orderBy).toString();
            
            StringBuffer query = new StringBuffer();
            // Both tables are in FROM but are joined only when prepareFilter adds the theme
            // condition; DISTINCT folds the repeated email rows that the two-table FROM produces,
            // so each email row comes back once. A tail for theme 4 sorted by status descending
            // reads WHERE th.email_id = em.id and th.theme_id = 4 ORDER BY em.status desc.
            query.append("SELECT distinct em.").append(ID_EMAIL_FIELD_NAME).append(", ")
            .append("em.").append(EMAIL_FIELD_NAME)
            .append(", em.").append(STATUS_FIELD_NAME)
            .append(",em.").append(DATEIN_FIELD_NAME)
            .append(", em.").append(DATEOUT_FIELD_NAME)
            .append(" FROM  _").append(siteId).append(tableEmail).append(" as em")
            .append(", _").append(siteId).append(tableInformation).append(" as th ")
            .append("").append(orderBy);
            
            ResultSet rs = stmt.executeQuery(query.toString());
            SubscribeInformationBean info;
            while(rs.next()){
                info = new SubscribeInformationBean();
                // Status and dates come from the email row, not from the information rows, so they
                // are the address's overall values that changeStatus maintains.
                info.setDateIn(rs.getLong("em."+DATEIN_FIELD_NAME));
                info.setDateOut(rs.getLong("em."+DATEOUT_FIELD_NAME));
                info.setEmail(rs.getString("em."+EMAIL_FIELD_NAME));
                info.setEmailId(rs.getLong("em."+ID_EMAIL_FIELD_NAME));
                info.setStatus(rs.getBoolean("em."+STATUS_FIELD_NAME));
                infoArray.add(info);
            }
            result = new SubscribeInformationBean[infoArray.size()];
            infoArray.toArray(result);
            rs.close();
            stmt.close();
        } catch(Exception e) { 
                Log2.logError(getClass(),e);
                // Unlike most methods here, failures are logged and rethrown as DatabaseException,
                // including a NumberFormatException from a non-numeric theme or status in the
                // filter.
                throw new DatabaseException(e.toString(), e);
        } 
        finally {
            ConnectionPool.closeStatement(stmt);
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return result;
    }
    /**Creates string of emails which meet filter arguments.
     * @param filter filter.
     * @exception DatabaseException thrown in case of errors.
     * @return string contains emails devited by "\r\n".
     */
    public String getFilteringEmails(SubscribeFilterBean filter) throws DatabaseException{
        StringBuffer buff = new StringBuffer("");
        Connection con = null;
        Statement stmt = null;
        try {
                con = ConnectionPool.getInstance().getConnection();
                stmt = con.createStatement();
                String orderBy;
                
                String whereClause = prepareFilter(filter);
                if(whereClause.length() > 0){
                    whereClause = new StringBuffer().append(" WHERE ").append(whereClause).toString();
                }
                orderBy = orderBy(filter);
                orderBy = new StringBuffer().append(whereClause).append(orderBy).toString();
                StringBuffer qury = new StringBuffer();
                
                // Same filter and order as getFilteringListOfInformation, but selecting only the
                // address.
                qury.append("SELECT  distinct em.")
                    .append(EMAIL_FIELD_NAME)
                    .append(" FROM  _").append(siteId).append(tableEmail).append(" as em")
                    .append(",  _").append(siteId).append(tableInformation).append(" as th")
                    .append("").append(orderBy);
                
                ResultSet rs = stmt.executeQuery(qury.toString());
                while (rs.next()) {
                    // Each address is followed by CR LF, the last one included; two matches give
                    // 'first\r\nsecond\r\n', and none gives an empty string.
                    buff.append(new StringBuffer().append(rs.getString("em."+EMAIL_FIELD_NAME)).append("\r\n").toString());
                }
                rs.close();
                stmt.close();
            
            } catch (Exception e) { 
                Log2.logError(this.getClass(),e);
                throw new DatabaseException(e.toString(), e);
            } 
            finally {
                ConnectionPool.closeStatement(stmt);
                ConnectionPool.getInstance().releaseConnection(con);
        }
        return buff.toString();
    }
    
    /**
     * Prepares order by string for sql query.
     * @param filter filter.
     * @return order by string for sql query.
     */
    private String orderBy(SubscribeFilterBean filter){
        String orderBy = "";
        // Recognised codes are 0 for address, 2 for status, 3 for date_in and 4 for date_out; any
        // other code, 1 included, returns an empty string and the query has no ORDER BY.
        switch(filter.getOrderBy()){
            case 0:{
                // lower() makes the address order ignore case and BINARY then compares the lowered
                // bytes. sortDirect 2 means descending; any other value means ascending, in this
                // case and the three below.
                orderBy = new StringBuffer().append(orderBy).append(" ORDER BY BINARY(lower(em.").append(EMAIL_FIELD_NAME).append(")) ").append((filter.getSortDirect()==2?"desc":"asc")).toString();
                break;
            }
                
            case 2:{
                orderBy = new StringBuffer().append(orderBy).append(" ORDER BY em.").append(STATUS_FIELD_NAME).append(" ").append((filter.getSortDirect()==2?"desc":"asc")).toString();
                break;
            }
                
            case 3:{
                orderBy = new StringBuffer().append(orderBy).append(" ORDER BY em.").append(DATEIN_FIELD_NAME).append(" ").append((filter.getSortDirect()==2?"desc":"asc")).toString();
                break;
            }
                
            case 4:{
                orderBy = new StringBuffer().append(orderBy).append(" ORDER BY em.").append(DATEOUT_FIELD_NAME).append(" ").append((filter.getSortDirect()==2?"desc":"asc")).toString();
                break;
            }
        }
        return orderBy;
    }
    
    /**
     * Prepares sql query where statemnet.
     * @param filter filter.
     * @return where coluse(sql query).
     */
    private String prepareFilter(SubscribeFilterBean filter){
        String whrClause = "";
        String and = " AND ";
        // first records whether a condition has been written yet, so ' AND ' is placed only
        // between conditions, never in front of the first.
        boolean first = false;
        
        // An inactive filter returns the empty string, so callers add no WHERE.
        if(filter.isActive()){
            
            // getEmail must not be null, since equals is called on it; an empty string means no
            // address filter.
            if(!filter.getEmail().equals("")){
                // escape the value so it stays inside the quoted literal
                String emailPattern = filter.getEmail().replace("\\", "\\\\").replace("'", "''");
                // Matches the text anywhere in the address, with both sides lowered so case does
                // not matter; 'Bob' becomes BINARY(lower(em.email)) LIKE BINARY(lower('%Bob%')).
                whrClause = new StringBuffer().append(whrClause).append(" BINARY(lower(em.").append(EMAIL_FIELD_NAME).append(")) LIKE BINARY(lower('%").append(emailPattern).append("%'))").toString();
                first = true;
            }
            
            // Theme id '1' means all themes. For any other value the join condition th.email_id =
            // em.id is added here, together with the theme match, and nowhere else.
            if(!filter.getThemeId().equals("1")){
                if(first){
                    whrClause = new StringBuffer().append(whrClause).append(and).toString();
                }
                // The theme text is trimmed and parsed with Long.parseLong; non-numeric text
                // throws NumberFormatException, which both calling methods turn into
                // DatabaseException.
                whrClause = new StringBuffer().append(whrClause).append("th.").append(EMAIL_ID_FIELD_NAME).append(" = em.").append(ID_EMAIL_FIELD_NAME).append(" and th.").append(THEME_ID_FIELD_NAME).append(" = ").append(Long.parseLong(filter.getThemeId().trim())).toString();
                first = true;
            }
            
            
            // '-1' means any status; other values are parsed to a number and compared with the
            // email's status, as in em.status = 1.
            if(!filter.getStatus().equals("-1")){
                if(first){
                    whrClause = new StringBuffer().append(whrClause).append(and).toString();
                }
                whrClause = new StringBuffer().append(whrClause).append("em.").append(STATUS_FIELD_NAME).append(" = ").append(Long.parseLong(filter.getStatus().trim())).toString();
                first = true;
            }
            
            
            // dateDirect 1 sets a lower bound from getLongDateBeg, 2 an upper bound from
            // getLongDateEnd and 3 both; isDateOut selects date_out instead of date_in, and any
            // other code adds nothing.
            switch(filter.getDateDirect()){
                case 1:{
                    if(first){
                        whrClause = new StringBuffer().append(whrClause).append(and).toString();
                    }
                    if(!filter.isDateOut()){
                        // Bounds are inclusive: >= here and <= in case 2.
                        whrClause =new StringBuffer().append(whrClause).append(" em.").append(DATEIN_FIELD_NAME).append(" >= ").append(filter.getLongDateBeg()).toString();
                    }else{
                        whrClause =new StringBuffer().append(whrClause).append(" em.").append(DATEOUT_FIELD_NAME).append(" >= ").append(filter.getLongDateBeg()).toString();
                    }
                    break;
                }case 2:{
                    if(first){
                        whrClause = new StringBuffer().append(whrClause).append(and).toString();
                    }
                    
                    if(!filter.isDateOut()){
                        whrClause =new StringBuffer().append(whrClause).append(" em.").append(DATEIN_FIELD_NAME).append(" <= ").append(filter.getLongDateEnd()).toString();
                    }else{
                        whrClause =new StringBuffer().append(whrClause).append(" em.").append(DATEOUT_FIELD_NAME).append(" <= ").append(filter.getLongDateEnd()).toString();
                    }
                    break;
                }case 3:{
                    
                    if(first){
                        whrClause = new StringBuffer().append(whrClause).append(and).toString();
                    }
                    
                    if(!filter.isDateOut()){
                        // The ' AND ' constant doubles as the BETWEEN separator, giving for
                        // example ' em.date_in between 100 AND 200', inclusive at both ends.
                        whrClause =new StringBuffer().append(whrClause).append(" em.").append(DATEIN_FIELD_NAME).append(" between ").append(filter.getLongDateBeg()).append(and).append(filter.getLongDateEnd()).toString();
                    }else{
                        whrClause =new StringBuffer().append(whrClause).append(" em.").append(DATEOUT_FIELD_NAME).append(" between ").append(filter.getLongDateBeg()).append(and).append(filter.getLongDateEnd()).toString();
                    }
                    break;
                }
            }
            
        }
        // With address 'bob', theme '4' and status '1' the result is BINARY(lower(em.email)) LIKE
        // BINARY(lower('%bob%')) AND th.email_id = em.id and th.theme_id = 4 AND em.status = 1.
        return whrClause;
    }
    
}
