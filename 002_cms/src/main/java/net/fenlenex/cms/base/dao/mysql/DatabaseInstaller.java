/*
 * Sets up, checks and maintains the CMS's MySQL database behind the DatabaseService interface.
 * install and attach both begin with initDataSource, which opens one raw JDBC connection,
 * initializes the DriverConnectionPool singleton and publishes the connection in
 * Environment.sharedConnection. After that, getConnection, releaseConnection, closeAll and the
 * pool-size methods pass straight through to the pool. install may drop and recreate the database
 * and creates the core tables; on a fresh database it also stores settings and an administrator,
 * and it then requires a row in m1system. attach requires that row and then hands the build number
 * to MysqlDatabase. The remaining methods work on a connection they are given or borrow from the
 * pool.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.fenlenex.cms.base.DatabaseService;
import net.fenlenex.cms.base.Environment;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.base.pool.ConnectionPool;
import net.fenlenex.cms.base.pool.DriverConnectionPool;
import net.fenlenex.cms.base.do_.errors.ConnectionPoolNotInitializedException;
import net.fenlenex.cms.base.do_.errors.CoreException;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;

public class DatabaseInstaller implements DatabaseService
{
    /**
     * Raw connection opened by initDataSource, separate from the pool; install runs its
     * drop/recreate and its m1system check on it. It stays null on an instance whose
     * initDataSource found Environment.sharedConnection already set, because that whole branch is
     * then skipped.
     */
    private Connection connection;
    /**
     * lock is shared by cleanup, isConnectionValid and attach. Those calls never
     * overlap, even across different entry points.
     */
    private Object      lock = new Object();
    /**
     * Loaded by reflection in checkDatabase and initDataSource, and also passed to
     * DriverConnectionPool.initialize so the pool opens connections with the same driver.
     */
    private static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";
    /** connection pool, set up by initDataSource */
    private ConnectionPool pool = null;

    
    /**
     * Until initDataSource has run through install or attach, pool is null and every
     * call throws.
     */
    public Connection getConnection() throws GetConnectionException
    {
        if (this.pool == null)
            throw new GetConnectionException();
        
        return this.pool.getConnection();
    }

    /**
     * Does nothing while no pool is set, so finally blocks can call it with a connection that may
     * still be null before any pool exists.
     */
    public void releaseConnection(Connection con)
    {
        if (pool != null)
            pool.releaseConnection(con);
    }

    /**
     * Like releaseConnection, this is a no-op until initDataSource has assigned the pool.
     */
    public void closeAll()
    {
        if (pool != null)
            pool.closeAll();
    }
    /**
     * Helper method, which generates string from params
     * @param params string array
     * @return String built from the elements of the array, separated by '&'
     */
    private String joinParams(String[] params) {
        // Example: {"useUnicode=true", "characterEncoding=utf8"} gives
        // "useUnicode=true&characterEncoding=utf8". A single element is returned alone with no
        // '&'.
        StringBuffer param = new StringBuffer();
        // With an empty array max is -1, the loop is skipped and params[max] throws
        // ArrayIndexOutOfBoundsException.
        int max = params.length-1;
        for(int k=0; k<max; k++)
            param.append(params[k]).append('&');
        param.append(params[max]);
        return param.toString();
    }

    
    /*
        deletes the rows with ID 0 from users and from the tables of every site
    */
    public synchronized void cleanup(Connection con)
    {
        // Holds both the instance monitor (from synchronized) and lock for the whole run, so it
        // cannot interleave with isConnectionValid or attach on this instance.
        synchronized(lock)
        {
            Statement _oSel= null;
            Statement _oStmt= null;
            boolean autocommit= true;
            boolean started= false;
            try
            {
                _oSel= con.createStatement();
                // Site IDs are read through their own statement so this result set stays open
                // while the deletes are queued on the second statement.
                ResultSet _oRs= _oSel.executeQuery("select ID from site");
                _oStmt= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                autocommit= con.getAutoCommit();
                con.setAutoCommit(false);
                // started is set only after autocommit is off, so a failure in the site query or
                // in createStatement skips both rollback and the autocommit reset.
                started= true;
                while (_oRs.next())
                {
                    long lSiteId= _oRs.getLong("ID");
                    // Table names are built from the site ID: site 7 gives "delete from _7_page
                    // where ID=0", and likewise for the other seven per-site tables.
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_page where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_section where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_template where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_file where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_xsl where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_xml where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_group_of_user where ID=0").toString());
                    _oStmt.addBatch(new StringBuffer().append("delete from _").append(lSiteId).append("_content where ID=0").toString());
                    // The users delete is queued once per site. With three sites it runs three
                    // times and only the first can remove anything. With no sites the batch is
                    // empty and users is left alone.
                    _oStmt.addBatch("delete from users where ID=0");
                }
                _oStmt.executeBatch();
                // All queued deletes take effect in a single commit. The saved autocommit mode is
                // restored after that commit, or after a rollback if a delete fails.
                con.commit();
                con.setAutoCommit(autocommit);
            }
            catch (Exception ex)
            {
                // Errors are only logged; the caller gets no exception and no return value telling
                // it the cleanup failed.
                Log2.logError(getClass(), ex);
                if (started)
                {
                    try { con.rollback(); }
                    catch (SQLException e) { Log2.logError(getClass(), e); }
                    try { con.setAutoCommit(autocommit); }
                    catch (SQLException e) { Log2.logError(getClass(), e); }
                }
            }
            finally
            {
                // Both statements are closed on every path, which in JDBC also closes the site
                // result set opened on _oSel.
                net.fenlenex.cms.base.ConnectionPool.closeStatement(_oSel);
                net.fenlenex.cms.base.ConnectionPool.closeStatement(_oStmt);
            }
        }
    }

    /**
     * Returns true only when the query runs and users has at least one row. An empty users table
     * gives false, the same as a broken connection or a missing table.
     */
    public synchronized boolean isConnectionValid(Connection con)
    {
        synchronized(lock)
        {
            Statement st= null;
            try
            {
                st= con.createStatement();
                if ( st.executeQuery("select * from users").next() )
                    return true;
            } catch (Exception ex) { return false; }
            finally { net.fenlenex.cms.base.ConnectionPool.closeStatement(st); }
            return false;
        }
    }
    
    
    /**
     * Set up new connection to db to<br>
     * <code>"jdbc:mysql://" + host + ":" + port + "/"</code>
     * with <code>user</code> and <code>password</code>
     * @param host database host
     * @param port database port
     * @param user user to connect to
     * @param password password to connect to
     * @param db database to use
     * @return <code>0</code> if update succeed<br>
     *         <code>1</code> if connection to db is absent<br>
     *         <code>2</code> if exception - probably incorrect db <code>db</code><br>
     *         <code>4</code> if the driver cannot be loaded
     */
    public int checkDatabase(String host, 
                              String port, String user, String password, String db)
    {
        Connection _oConn= null;
        String sUrl = new StringBuffer().append("jdbc:mysql://").append(host).append(":").append(port).append("/").toString();
        try
        {
            // Loading the class makes the driver available to DriverManager. The three reflection
            // failures all map to code 4.
            Class.forName(DRIVER_CLASS).newInstance();
            _oConn= DriverManager.getConnection(sUrl, user, password);
            // try to use db, specified in <code>db</code>, if no exception has occured, db itself is valid
        }
        catch (SQLException ex)
        {
            // Every SQLException while connecting, including rejected credentials or an
            // unreachable host, returns 1.
            return 1;
        }
        catch (ClassNotFoundException ex)
        {
            return 4;
        }
        catch (IllegalAccessException ex)
        {
            return 4;
        }
        catch (InstantiationException ex)
        {
            return 4;
        }
        try
        {
            // Reached only with an open connection. A USE that fails, for example because the
            // database does not exist, returns 2, and the finally block still closes the
            // connection.
            Statement _oStmt= _oConn.createStatement();
            _oStmt.executeUpdate(new StringBuffer().append("USE ").append(db).toString());
            _oStmt.close();
        }
        catch (SQLException ex)
        {
            return 2;
        }
        finally
        {
            try { _oConn.close(); }
            catch (SQLException ex) { Log2.logError(getClass(), ex); }
        }
        return 0;
    }
    
    /**
     * Requires initDataSource to have run. Unlike getConnection there is no null check here, so
     * with pool still null this throws NullPointerException.
     */
    public int setMaxSize(int value)
    {
        return this.pool.setMaxSize(value);
    }
    
    /**
     * Same precondition as setMaxSize: the pool must already be set.
     */
    public int getMaxSize()
    {
        return this.pool.getMaxSize();
    }
    /** Installs M1 into the database from <code>sett</code>:
     *  <ol><li>Connects to database</li>
     *      <li>If the drop flag is set, resets and saves the flag, then drops and recreates the database</li>
     *      <li>Creates missing tables; on a fresh database stores the system settings and creates the
     *      system administrator</li>
     *      <li>Checks that <code>m1system</code> has a record</li>
     *  </ol>
     *  @param sett installation settings
     *  @throws DatabaseException2 occurs if exception is thrown during installation. Wraps that exception
    */
    public void install(AppSettings sett) throws DatabaseException2
    {
        // Runs outside the try block, so its DatabaseException2, already wrapped by
        // wrapInstallError, reaches the caller as is.
        initDataSource(sett);
        try
        {
          // drop and recreate the database, if the settings ask for it
          if ( sett.getString(AppSettings.databaseDrop).equals(Boolean.toString(true)) )
          {
            // The setting must equal the exact string "true"; "TRUE" or "yes" does not trigger a
            // drop. The flag is reset and saved before the drop runs, so the next install does not
            // drop again even if this drop fails.
            sett.setValue(AppSettings.databaseDrop, Boolean.toString(false));
            sett.save();
     
            // Runs on the raw connection field, not a pool connection. After USE this connection
            // points at the new database, while pool connections carry the database name from
            // their URL.
            Statement _oStmt= connection.createStatement();
            String sBaseName = sett.getString(AppSettings.databaseName);
            _oStmt.executeUpdate(new StringBuffer().append("DROP DATABASE IF EXISTS ").append(sBaseName).toString());
            _oStmt.executeUpdate(new StringBuffer().append("CREATE DATABASE ").append(sBaseName).toString());
            _oStmt.executeUpdate(new StringBuffer().append("USE ").append(sBaseName).toString());
            _oStmt.close();
          }
     
          // create tables, if not exists
          if ( createTablesIfMissing() ) // fresh database
          {
            // store the system settings in the database
            saveSystemSettings(sett);
            // create system administrator
            createAdminUser(sett);
          }
      
          {
            // A database where globalID already had a row but m1system is empty fails here,
            // because that case skips saveSystemSettings.
            Statement _oStmt = connection.createStatement();
            ResultSet _oRs   = _oStmt.executeQuery("select * from m1system");
            if ( !_oRs.next() )
            {
              _oRs.close();
              _oStmt.close();
              throw new Exception("Data base is corrupt !!!");
            }
            _oRs.close();
            _oStmt.close();
          }
     
        }
        catch (Exception e)
        {
          // Every exception from the try block is wrapped here with the fixed message, including
          // runtime NumberFormatException from parsing the rights or the build number.
          throw wrapInstallError(e);
        }
    }
    /**
     * creates the system administrator account from the settings
     */
    private void createAdminUser(AppSettings sett) throws ValidationException, DatabaseException
    {
      // Fixed display name. The login, password and rights all come from the settings.
      String sAdmName         = "System administrator";
      String sAdmLogin        = sett.getString(AppSettings.administratorName);
      String sAdmPass         = sett.getString(AppSettings.administratorPassword);
      String sAdmRightEnd     = sett.getString(AppSettings.administratorRightEnabled);
      String sAdmRightDis     = sett.getString(AppSettings.administratorRightDisabled);
      String sAdmSkin         = sett.getString(AppSettings.administratorSkin);
      String sAdmLanguage     = sett.getString(AppSettings.administratorLanguage);
      User   oUser = new User( 0, sAdmLogin, sAdmPass, sAdmName, "System administrator", 0 );
             // The address is the login plus the SMTP host: login "admin" and host "mail" give
             // "admin@mail".
             oUser.setEmail( new StringBuffer().append(sAdmLogin).append("@").append(sett.getString(AppSettings.smtpHost)).toString() );
             oUser.setLanguage(sAdmLanguage);
             oUser.setSkin( sAdmSkin );
             // The optional profile fields are set to empty strings instead of being left unset.
             oUser.setChief("");
             oUser.setDepartment("");
             oUser.setDeputy("");
             oUser.setOrganization("");
             oUser.setPost("");
             oUser.setNotes("System administrator");
             oUser.setHomePhone("");
             oUser.setMobilePhone("");
             oUser.setWorkPhone("");
             // Both rights settings must parse as long. Otherwise NumberFormatException reaches
             // install and is wrapped there.
             oUser.setPermission(new FlagPair(Long.parseLong(sAdmRightEnd), Long.parseLong(sAdmRightDis)));
             // The account is created able to log on, and setEditor is given 0.
             oUser.setCanLogon(true);
             oUser.setEditor(0);
      // Any DatabaseException thrown while storing the user propagates to install, which wraps it.
      new MySqlUserRepository().createUser(oUser);
    }
    /**
     * stores the system settings; unparsable numbers fall back to defaults
     */
    private void saveSystemSettings(AppSettings sett) throws DatabaseException
    {
      CMSSystem oSys = new CMSSystem();
                oSys.setLanguage( sett.getString(AppSettings.systemLanguage) );
                oSys.setSmtpHost( sett.getString(AppSettings.smtpHost) );
                oSys.setSmtpLogin( sett.getString(AppSettings.smtpUser) );
                oSys.setSmtpPass( sett.getString(AppSettings.smtpPassword) );
                int nPort;
                try {
                  // Integer.parseInt also throws NumberFormatException for null, so a missing
                  // setting falls back to port 25 just like a non-numeric one.
                  nPort = Integer.parseInt(sett.getString(AppSettings.smtpPort));
                } catch (NumberFormatException e) { nPort = 25; }
                oSys.setSmtpPort( nPort );
                int nCacheMax;
                try {
                  // Any unparsable cache size, including a missing one, falls back to 100.
                  nCacheMax = Integer.parseInt(sett.getString(AppSettings.systemCacheSize));
                } catch (NumberFormatException e) { nCacheMax= 100; }
                oSys.setMaxCacheElm( nCacheMax );
                long lWaitTime;
                try {
                  // The fallback is 1000 * 60 * 2 = 120000 ms, the same value as the waitingtime
                  // column default in m1system.
                  lWaitTime = Long.parseLong(sett.getString(AppSettings.systemWaitingTime));
                } catch (NumberFormatException e) { lWaitTime = 1000 * 60 * 2; } // 2 min
                oSys.setWaitingTime( lWaitTime ); 
                // The build number has no fallback. A non-numeric value throws
                // NumberFormatException, which install wraps in DatabaseException2.
                oSys.setDbVersion( Long.parseLong(sett.getString(AppSettings.systemBuildNumber)) );
      // The settings are persisted through a new SystemDao; its DatabaseException propagates to
      // install.
      SystemDao sd = new SystemDao();
      sd.createSystem(oSys);
}
    /**
     * create all necessary tables
     * @return <code>true</code> if globalID had no record and was seeded
     */
    private boolean createTablesIfMissing() throws GetConnectionException, SQLException, DatabaseException
    {
      // Borrows a pool connection rather than the raw connection field, so getConnection throws
      // GetConnectionException if initDataSource did not set the pool.
      Connection _oConn = getConnection();
      boolean autocommit = true;
      try {
         // The original autocommit mode is captured before it is switched off. The finally block
         // restores it on every path, including failures before the commit.
         autocommit = _oConn.getAutoCommit();
         Statement _oStmt   = _oConn.createStatement();
                 _oConn.setAutoCommit(false);
         
                   // A single-column table. Whether it holds a row decides below whether this
                   // database counts as fresh.
                   _oStmt.addBatch( "create table IF NOT EXISTS globalID (ind bigint UNSIGNED)" );
                   // The m1system column defaults match the fallbacks in saveSystemSettings: port
                   // '25', maxcache 100 and waitingtime 120000.
                   _oStmt.addBatch( "CREATE TABLE IF NOT EXISTS m1system (ID BIGINT UNSIGNED, "
                                  + "syslang VARCHAR(10), smtphost varchar(100) DEFAULT '', "
                                  + "smtpport varchar(10) DEFAULT '25', `smtplogin` varchar(50) default NULL, "
                                  + "`smtppass` varchar(100) default NULL,"
                                  + "maxcache INT DEFAULT 100, waitingtime BIGINT DEFAULT 120000, "
                                  + "`backuplevel` tinyint(3) unsigned default '5',"
                                  + "`dbversion` bigint(20) unsigned default '0', INDEX (ID)"
                                  + ")"
                                  );
         // history and history_backup share exactly the same column and index layout, both with
         // the MyISAM engine.
         _oStmt.addBatch(
          "CREATE TABLE IF NOT EXISTS `history` ("
         + "`id` bigint(20) unsigned NOT NULL auto_increment,`siteId` bigint(20) unsigned NOT NULL default '0',"
         + "`userId` bigint(20) unsigned NOT NULL default '0',`datetime` bigint(20) unsigned NOT NULL default '0',"
         + "`description` blob NOT NULL,`eventId` tinyint(20) unsigned NOT NULL default '0',PRIMARY KEY "
         + " (`id`),KEY `siteId` (`siteId`),KEY `userId` (`userId`),KEY `eventId` (`eventId`),"
         + "KEY `datetime` (`datetime`)"
         + ") ENGINE=MyISAM");

         _oStmt.addBatch(
          "CREATE TABLE IF NOT EXISTS `history_backup` ("
         + "`id` bigint(20) unsigned NOT NULL auto_increment,`siteId` bigint(20) unsigned NOT NULL default '0',"
         + "`userId` bigint(20) unsigned NOT NULL default '0',`datetime` bigint(20) unsigned NOT NULL default '0',"
         + "`description` blob NOT NULL,`eventId` tinyint(20) unsigned NOT NULL default '0',PRIMARY KEY "
         + " (`id`),KEY `siteId` (`siteId`),KEY `userId` (`userId`),KEY `eventId` (`eventId`),"
         + "KEY `datetime` (`datetime`)"
         + ") ENGINE=MyISAM");
       // let the scheduler create its table
          new SchedulerDao().createTable();
          
                   // url is unique, so two sites cannot be registered with the same URL.
                   _oStmt.addBatch(
           "create table IF NOT EXISTS site "
                                  + "(ID bigint UNSIGNED, name varchar(100), "
                                  + "url varchar(255), path varchar(255), "
                                  + "adminID bigint UNSIGNED, skin varchar(100),"
                                  + "language varchar(10), system_language varchar(10), "
                                  + "smtphost varchar(100),"
                                  + "smtpport varchar(10),"
                                  + "editor int default 0,"
                                  + "`smtplogin` varchar(50) default NULL, "
                                  + "`smtppass` varchar(100) default NULL,"
                                  + "  on_email tinyint(1) default 0, "
                                  + "  `errorid` bigint(20) unsigned default '0',"
                                  + "UNIQUE KEY (url), sslProtection int unsigned default 0, Index (ID))"
                                  );                           
           
            // ID defaults to 0. Rows that keep ID 0 are the ones cleanup deletes from users.
            _oStmt.addBatch(
            "CREATE TABLE IF NOT EXISTS users (ID BIGINT UNSIGNED DEFAULT 0,"+
            "parentID BIGINT UNSIGNED DEFAULT 0, rightEnabled BIGINT DEFAULT 0,"+
            "rightDisabled BIGINT DEFAULT 0, login VARCHAR(50) DEFAULT '',"+
            "password BLOB, siteID int unsigned DEFAULT 0,"+
            "activation_date BIGINT, block_date BIGINT,"+
            "firstname VARCHAR(100) DEFAULT '', middlename VARCHAR(100) DEFAULT '',"
            + "lastname VARCHAR(100) DEFAULT '', email BLOB,"+
            "sex tinyint DEFAULT 0, position BLOB,"
            +"department BLOB, organization BLOB,"
            +"chief BLOB, deputy BLOB,"+
            "work_phone BLOB, mobile_phone BLOB,"+
            "home_phone BLOB, photo BIGINT UNSIGNED,"+
            "notes BLOB, skin BLOB, language BLOB,"+
            "status TINYINT DEFAULT 1, editor INT DEFAULT 0,"+
            " `layer_pos` tinyint(3) unsigned NOT NULL default '0',"+
            " activ_menu INT DEFAULT 2,"+
            "activ_submenu INT DEFAULT 1, INDEX (ID))");
          
         // The queued statements run in order only here. The scheduler table was already created
         // above, outside this batch. MySQL commits DDL implicitly, so each CREATE TABLE takes
         // effect on its own, and the commit does not make the set all-or-nothing.
         _oStmt.executeBatch();
         _oConn.commit();
         _oConn.setAutoCommit(autocommit);
         
         _oStmt.close();
         
      // Freshness depends only on globalID. An empty table gets the row 1 and the method returns
      // true. A table that already has a row returns false, even if m1system or users are empty.
      boolean created = false;
      Statement stmt = _oConn.createStatement();
        ResultSet rs = stmt.executeQuery("select * from globalID");
        try {
              if (!rs.next()) {
                  stmt.execute("insert into globalID values(1)");
                  created = true;
              }
        } finally {
          rs.close();
          stmt.close();
        }
      return created;
      } finally {
        try { _oConn.setAutoCommit(autocommit); }
        catch (SQLException ex) { Log2.logError(getClass(), ex); }
        // The pool connection is returned on every path, after its autocommit mode has been
        // restored.
        releaseConnection(_oConn);
      }
    }
    

    /**
     * if no shared connection exists yet, connects to the database with the MySQL driver,
     * initializes the connection pool and shares the connection<br>
     * the pool size comes from the settings, 20 if it cannot be parsed
     */
    private void initDataSource(AppSettings sett) throws DatabaseException2
    {
      // The static field acts as a process-wide guard. Once it is set, every later call on any
      // instance skips this block, and that instance's connection and pool fields are left unset.
      if (Environment.sharedConnection == null)
      {
        String sUser     = sett.getString(AppSettings.databaseUser);
        String sPassword = sett.getString(AppSettings.databasePassword);
        String sHost     = sett.getString(AppSettings.databaseHost);
        String sPort     = sett.getString(AppSettings.databasePort);
        String sDbName   = sett.getString(AppSettings.databaseName);
        String sDbParam  = joinParams(sett.getStrings(AppSettings.databaseParameters));
        String sUrl      = new StringBuffer().append("jdbc:mysql://").append(sHost).append(":").
                           append(sPort).append("/").append(sDbName).append("?").append(sDbParam).toString();
        try
        {
            Class.forName(DRIVER_CLASS).newInstance();
            connection   = DriverManager.getConnection(sUrl, sUser, sPassword);
            // Default pool size. A non-numeric setting keeps 20 without logging; a
            // ClassCastException is logged and also keeps 20.
            int _nSize = 20;
            try 
            {
                _nSize= Integer.parseInt(sett.getString(AppSettings.systemPoolSize));
            }
            catch (ClassCastException ex)
            {
                Log2.logError(getClass(), ex);
            }
            catch (NumberFormatException ex)
            {
            }
            try
            {
                // A CoreException from initialize is ignored, and getInstance is still called. If
                // getInstance throws ConnectionPoolNotInitializedException, that exception is
                // wrapped below.
                DriverConnectionPool.initialize(DRIVER_CLASS, sUrl, sUser, sPassword, _nSize);
            }
            catch (CoreException ex) { }
            pool= DriverConnectionPool.getInstance();
            // The shared connection is published last, after the pool is obtained. Any earlier
            // failure leaves it null, so the next install or attach tries again.
            Environment.sharedConnection = connection;
        }
        catch (ConnectionPoolNotInitializedException wcpnie)
        { throw wrapInstallError(wcpnie); }
        catch (SQLException ex)
        { throw wrapInstallError(ex); }
        catch (ClassNotFoundException ex)
        { throw wrapInstallError(ex); }
        catch (IllegalAccessException ex)
        { throw wrapInstallError(ex); }
        catch (InstantiationException ex)
        { throw wrapInstallError(ex); }

      }
    }

    /**
     * Every install failure carries the same message; the original exception is kept as the cause.
     */
    private DatabaseException2 wrapInstallError(Exception ex)
    {
      return new DatabaseException2("An error has been occured during Installation M1", ex);
    }

    /**
     * Holds lock while it sets up the data source and checks for a row in m1system on a pool
     * connection. It then passes the configured build number to MysqlDatabase.executeUpdate. SQL
     * and connection failures become DatabaseException, and a missing row becomes
     * DatabaseException2.
     */
    public void attach(AppSettings sett) throws DatabaseException2, DatabaseException
    {
      synchronized (lock)
      {
        initDataSource(sett);
        
        Connection con = null;
        try 
         {
          con = getConnection();
          Statement _oStmt = con.createStatement();
          ResultSet _oRs   = _oStmt.executeQuery( "select * from m1system" );
          // This DatabaseException2 is not caught by the two handlers below, so it reaches the
          // caller directly. The finally block still releases the connection.
          if ( !_oRs.next() )
            throw new DatabaseException2("M1 installation error. System table is corrupted");
          _oRs.close();
          _oStmt.close();
         } 
         catch (java.sql.SQLException e) { throw new DatabaseException(e.getMessage(), e); }
         catch (GetConnectionException e) { throw new DatabaseException(e.getMessage(), e); }
         finally
         { releaseConnection(con); }
        
        // Runs only after the check has passed and the connection has been released. The build
        // number has no fallback here, so a non-numeric value throws NumberFormatException
        // unwrapped.
        new MysqlDatabase().executeUpdate( Long.parseLong(sett.getString(AppSettings.systemBuildNumber)) );
      }
    }

    
    /**
     * sets <code>isPersonal</code> to 1 in <code>m1system</code>;
     * if that fails, adds the column with default 1
     */
    public synchronized void shutdown() throws DatabaseException 
    {
        Connection con= null;
        Statement st= null;
        try {
          con = getConnection();
          st  = con.createStatement();
          // This select makes any failure to reach m1system surface as DatabaseException before
          // the update is attempted.
          st.executeQuery( "select * from m1system" );
          // Any SQLException from the update leads to the ALTER, not only a missing column. The
          // new column's DEFAULT 1 fills existing rows, so no second update is run.
          try { st.execute( "update m1system set isPersonal = 1" ); }
          catch (SQLException ex)
          {
            // column is missing
            st.execute("ALTER TABLE m1system ADD isPersonal TINYINT DEFAULT 1");
          }
        } 
        catch (SQLException ex) 
        { throw new DatabaseException(ex.getMessage(), ex); }
        catch (GetConnectionException e)
        { throw new DatabaseException(e.getMessage(), e); }
        finally
        {
            // The statement is closed and the connection returned whether or not the update or the
            // ALTER succeeded.
            net.fenlenex.cms.base.ConnectionPool.closeStatement(st);
            releaseConnection(con);
        }
    }
    
    public void convertToCommercial(Connection con) throws SQLException
    {
        // The order of these 13 columns fixes the parameter positions in the UPDATE built below.
        String[] oldColumns= {"users.password","users.email","users.chief","users.department",
                              "users.deputy","users.organization","users.home_phone",
                              "users.mobile_phone","users.work_phone","users.notes",
                              "users.position","users.language","users.skin"};
        try {
          Statement       _oStmt= con.createStatement();
          ResultSet       _oRs  = _oStmt.executeQuery("SELECT * FROM users");

          // builds: UPDATE users SET users.password=?, ..., users.skin=?  WHERE ID=?
          String _sSql= "UPDATE users SET ";
          for (int i=0; i<oldColumns.length; i++)
          {
            // Each column gets "=?", followed by ", " except after the last one, which gets a
            // space. With two columns the result would be "UPDATE users SET users.password=?,
            // users.email=?  WHERE ID=?".
            _sSql= new StringBuffer().append(_sSql).append(oldColumns[i]).append("=?").append((i == oldColumns.length-1)?" ":", ").toString();
          }
          _sSql = new StringBuffer().append(_sSql).append(" WHERE ID=?").toString();
          PreparedStatement _oPrStmt= con.prepareStatement(_sSql);
          int _nPrIndex;
          while ( _oRs.next() )
          {
            _nPrIndex= 0;
            for (int i=0; i<oldColumns.length; i++)
            {
              // Each value is turned into bytes with the platform default charset and passed
              // through TextUtils.passBytes with FlagPair.initialLevel. A NULL column makes
              // getString return null, and the resulting NullPointerException is not handled by
              // the SQLException catch.
              _oPrStmt.setBytes(++_nPrIndex, TextUtils.passBytes(FlagPair.initialLevel, _oRs.getString(oldColumns[i]).getBytes()));
            }
            // After the 13 column values, the row's ID becomes parameter 14 in the WHERE clause,
            // so each executeUpdate rewrites exactly the row just read.
            _oPrStmt.setLong(++_nPrIndex, _oRs.getLong("ID"));
            _oPrStmt.executeUpdate();
          }
          _oRs.close();
          _oStmt.close();
        } catch (SQLException ex) { 
            // Only an SQLException is logged, at fatal level, and then rethrown unchanged to the
            // caller.
            Log2.log(Log2.FATAL_LEVEL, getClass(), "Cannot convert database to commercial version:"); 
            Log2.logError(getClass(), ex); 
            throw ex; 
        } 
        
    }
}
