/*
 * Backs up one site's database tables and file folder to an XML stream, and restores a site from
 * such a stream. Each job runs on a low-priority worker thread while the caller waits for it. A
 * site's own tables are found by the id embedded in their names, and its rows in the shared users
 * and site tables travel as the copies temp_users and temp_site. A restore first sets the current
 * data aside, lets XmlSiteReader replay the backup through createTable and insertRow, and then
 * either commits the restored shared rows or puts the set-aside data back.
 */
package net.fenlenex.cms.base.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import jregex.Matcher;
import jregex.Pattern;

import net.fenlenex.cms.base.FileUtil;
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.backup.exception.BackupException;
import net.fenlenex.cms.base.backup.exception.BackupCauseException;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.view.support.SessionRegistry;

public class SiteBackup implements RestoreTarget{
	
	/**
	 * Result of the last worker run; the caller reads it only after isAlive returns false, which
	 * under the Java memory model makes the worker's write visible.
	 */
	private boolean success;
	private ConnectionPool connectionPool=ConnectionPool.getInstance();
	
	/**
	 * Names of the copies of the site's shared rows; a backup stores the copies under these names,
	 * so a restore recreates them for commitTempTables to read.
	 */
	private final String tempUsersTable="temp_users";
	private final String tempSiteTable="temp_site";
	/**
	 * Connection holding the read lock from lockTables until unlockTables; null when none is held.
	 */
	private Connection lockConnection;
	/**
	 * Set by insertRow when a row fails, since insertRow logs instead of throwing; restoreSite
	 * clears it before a replay and reads it after.
	 */
	private boolean rowLost;
	
	public SiteBackup(){};

    /**
     * Returns true only if every step ran without exception; being synchronized, it cannot run
     * alongside restoreSite or another backup on this instance, which share success and
     * lockConnection.
     */
    public synchronized boolean backupSite(final long siteId,final OutputStream os){
    	Thread t= new Thread( 
    					new Runnable(){
							public void run() {
								try {
									String[] names=listSiteTables(siteId);
									// The read lock keeps other connections from writing the site
									// tables while they are copied; the steps below use their own
									// pooled connections.
									lockTables(names);
									
									String[] tempTablesNames = createTempTables(siteId,false);
									
									XmlBackupWriter bw = new XmlBackupWriter(os);
										
									bw.startSite(siteId);
									for(int i=0;i<names.length;i++){
										writeTable(names[i],bw);
									}
									for(int i=0;i<tempTablesNames.length;i++){
										writeTable(tempTablesNames[i],bw);
									}
									dropTables(tempTablesNames);
									bw.writeTree(new File( FileUtil.getSitePath(siteId))  );
									bw.endSite();
									unlockTables();
								}catch(Exception e1){
									unlockTables();
									Log2.logError(getClass(),e1);
									success=false;
									return;
								}
								success=true;
							}
    					}
    				);
    	t.start();
    	t.setPriority(Thread.MIN_PRIORITY);
    	// The caller blocks, checking every 500 ms; an interrupt is swallowed and the wait goes on
    	// until the worker ends.
    	do if(true){
    		try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException e) {}
    	}while(t.isAlive());
    	return success; 
    }
    
    /**
     * Runs UNLOCK TABLES on the lock connection and returns it to the pool, clearing the field
     * first so a later call cannot reuse it; with no lock connection a fresh pooled one runs it
     * instead. Errors are logged or ignored, not thrown, as it also runs on error paths.
     */
    private void unlockTables(){
    	Connection c=lockConnection;
    	lockConnection=null;
		try {
			if(c==null) c= connectionPool.getConnection();
		} catch (GetConnectionException e) {
			Log2.log( Log2.ERROR_LEVEL,getClass(),"Cannot unlock site tables. Site cannot be updated in future.");
			Log2.logError(getClass(), e);
			return;
		}
    	Statement stmt;
			try {
				stmt = c.createStatement();
				stmt.execute("UNLOCK TABLES");
			} catch (SQLException e) {
				connectionPool.releaseConnection(c);
				return;
	      	}						
		connectionPool.releaseConnection(c);
    }
    
    
	/**
	 * Locks all named tables with one statement, e.g. {a_4_x, a_4_y} gives LOCK TABLES a_4_x
	 * READ,a_4_y READ. With no names nothing is locked and no connection is set; on success the
	 * connection is kept in lockConnection instead of released, so the lock lasts until
	 * unlockTables.
	 */
	private void lockTables(String[] names)throws GetConnectionException, SQLException{
    	if( names.length==0 ) return;
    	
    	Connection c=connectionPool.getConnection();
		PreparedStatement stmt;
    	try{
			StringBuffer buf=new StringBuffer();
			buf.append("LOCK TABLES ").append(names[0]).append(" READ");
			for(int i=1;i<names.length;i++)	{
				buf.append(",").append(names[i]).append(" READ");
			}
			stmt = c.prepareStatement(buf.toString());
			stmt.execute();
			stmt.close();
    	}catch (SQLException e) {
    		connectionPool.releaseConnection(c);
    		throw e;
      	}						
		lockConnection=c;
    }
	
    /**
     * Copies the site's rows of the shared users and site tables into temporary tables;
     * with the flag set their names get the current time as prefix and the rows are taken
     * out of the shared tables, to be put back from them on a rollback.
     */
    private String[] createTempTables(long siteId,boolean deleteExisting) throws GetConnectionException, SQLException{
    	// With the flag the names get a millisecond prefix, e.g. 123temp_users, which
    	// rollbackTables recognises by its leading digits; without it they are the plain temp
    	// names.
    	String pref=deleteExisting?(""+System.currentTimeMillis()):"";
    	Connection c=connectionPool.getConnection();
		Statement stmt;
    	try{
				stmt = c.createStatement();
				stmt.execute("drop table if exists "+pref+tempUsersTable);
				stmt.execute("drop table if exists "+pref+tempSiteTable);
				stmt.execute("create table "+pref+tempUsersTable+" select * from users where siteID='"+siteId+"'");
				stmt.execute("create table "+pref+tempSiteTable+" select * from site where ID='"+siteId+"'");
				// Deleting the site's rows leaves the shared tables ready for the restored rows
				// that commitTempTables inserts, while the prefixed copies keep the old rows for
				// rollbackTables.
				if(deleteExisting){
					PreparedStatement del=c.prepareStatement("delete from users where siteID=?");
					del.setLong(1,siteId);
					del.execute();
					del=c.prepareStatement("delete from site where ID=?");
					del.setLong(1,siteId);
					del.execute();
				}
    	}catch (SQLException e) {
    		connectionPool.releaseConnection(c);
    		throw e;
      	}						
		connectionPool.releaseConnection(c);
		
		return new String[]{pref+tempUsersTable,pref+tempSiteTable};
    }

    /**
     * Copies the rows of temp_users and temp_site, which the replay recreated from the backup,
     * into users and site. Both temp tables are dropped whether or not the inserts worked; an
     * insert failure is then rethrown as BackupCauseException, a drop failure only logged.
     */
    private void commitTempTables() throws GetConnectionException, BackupCauseException {
    	Connection c=connectionPool.getConnection();
		Statement stmt;
		try{
				stmt = c.createStatement();
				String query="insert into users select * from "+tempUsersTable;
				stmt.execute(query);
				query="insert into site select * from "+tempSiteTable;
				stmt.execute(query);
		}catch (SQLException e) {
			Log2.log( Log2.WARN_LEVEL,getClass(),"Cannot update common system tables:" );
			Log2.logError(getClass(), e);
    		connectionPool.releaseConnection(c);
    		try {
				dropTables(new String[]{tempUsersTable,tempSiteTable});
    		} catch (SQLException e1) {
    			Log2.logError(getClass(), e1);
			}
    		throw new BackupCauseException(new StringBuffer().append("cannot update tables user, site & visitors:").append(e).toString(),e);
      	}						
		connectionPool.releaseConnection(c);
		try {
			dropTables(new String[]{tempUsersTable,tempSiteTable});
		} catch (SQLException e1) {
			Log2.logError(getClass(), e1);
		}
    }
    
    /**
     * Missing tables are skipped by IF EXISTS; the first SQL error stops the loop and is rethrown.
     * A null array throws NullPointerException, an empty one does nothing.
     */
    private void dropTables(String[] names)throws GetConnectionException, SQLException{
    	if( names == null ) throw new NullPointerException("Names is NULL");
    	Connection c=connectionPool.getConnection();
		Statement stmt = c.createStatement();
    	try{
			for(int i=0;i<names.length;i++)	stmt.execute(new StringBuffer().append("DROP TABLE IF EXISTS ").append(names[i]).toString());
    	}catch (SQLException e) {
    		connectionPool.releaseConnection(c);
    		throw e;
      	}						
		connectionPool.releaseConnection(c);
    }
    
    /**
     * Returns each table name from SHOW TABLES whose embedded number equals siteId: for 4,
     * x_4_pages is kept but x_14_pages is not, and names without a number there are skipped.
     */
    private String[] listSiteTables(long siteId)throws GetConnectionException, SQLException{
    	Connection c=connectionPool.getConnection();
		Statement stmt = c.createStatement();
    	ArrayList names=new ArrayList();
    	try{
    		ResultSet rs = stmt.executeQuery("show tables");
			while(rs.next()){
				String tmp=rs.getString(1);
				try{
					// site tables carry the site id between the first two underscores
					long id=Long.parseLong( TextUtils.substringBetween(tmp,"_","_",1,2) );
					if(id==siteId) names.add(tmp);
				}catch(Exception e){}
			}
    	}catch (SQLException e) {
    		connectionPool.releaseConnection(c);
    		throw e;
      	}						
		connectionPool.releaseConnection(c);
		return (String[]) names.toArray(new String[]{});
    }
    
	/**
	 * Sets the site's data aside before a restore: the shared rows move into prefixed copies, then
	 * each site table is renamed, e.g. x_4_pages to _backup_123x_4_pages. Returns the renamed
	 * names followed by the two copy names, the list that rollbackTables and dropTables take.
	 * Failures are logged and rethrown, and the connection is released in finally.
	 */
	private String[] backupSiteTables(long siteId)throws GetConnectionException, Exception{
    	Connection c=connectionPool.getConnection();
		Statement stmt=null;
    	try{
    		stmt = c.createStatement();
    		String[] names1=listSiteTables(siteId);
    		String[] names2=createTempTables(siteId,true);
    		String[] names3=new String[names1.length+names2.length];
    		
    			for(int i=0;i<names1.length;i++)	{
    				names3[i]="_backup_"+System.currentTimeMillis()+names1[i];
    				stmt.execute(new StringBuffer().append("ALTER TABLE ").append(names1[i]).
							append(" RENAME TO " ).append(names3[i]).toString());
    			}
    			System.arraycopy(names2,0,names3,names1.length,names2.length);
    		return names3;
    	}catch (Exception e) {
    		Log2.log( Log2.WARN_LEVEL,getClass(),"Cannot backup tables of site before rolling back from XML" );
    		Log2.logError(getClass(), e);
    		throw e;
      	}finally{						
      		connectionPool.releaseConnection(c);
      	}
    }
     
    
    /**
     * Puts back the data listed by backupSiteTables and returns false if any name matched neither
     * pattern or failed in SQL; later names are still processed.
     */
    private boolean rollbackTables(String[] names){
    	Connection c=null;
		try {
			c = connectionPool.getConnection();
		} catch (GetConnectionException e) {
			Log2.log( Log2.WARN_LEVEL,getClass(),"Cannot restore data fron local backup:" );
			Log2.logError(getClass(), e);
		}
    	// renamed site tables, and timestamp-prefixed copies of the shared tables
    	Pattern backUp = new Pattern("_backup_\\d+(.*)");
 		Pattern raw = new Pattern("\\d+(.*)");
		
    	Matcher m,m2;
    	Statement stmt;
    	boolean completed=true;
		for(int i=0;i<names.length;i++){
			// The _backup_ pattern is tried first because those names also hold a digit run that
			// the plain pattern would find.
			m=backUp.matcher(names[i]);
			m2=raw.matcher(names[i]);
			try {
				stmt = c.createStatement();
				if(m.find()){
					// Any table of the original name, such as one created by the replay, is
					// dropped so the renamed table can take its name back.
					stmt.execute("DROP TABLE IF EXISTS "+m.group(1) );
    				stmt.execute(new StringBuffer().append("ALTER TABLE ").append(names[i]).
    						append(" RENAME TO " ).append( m.group(1) ).toString());
				}else if(m2.find()){
					// A copy such as 123temp_users yields temp_users; replace into overwrites rows
					// of the shared table that have the same key.
					if(m2.group(1).equals(tempUsersTable) ){
						stmt.execute("replace into users select * from "+names[i]);	
					}else if(m2.group(1).equals(tempSiteTable) ){
						stmt.execute("replace into site select * from "+names[i]);	
					}else{
						Log2.log( Log2.INFO_LEVEL,getClass(),new StringBuffer().append("Table with name ").append(names[i]).append(" is not a local backup table.").toString() );
					}
				}else{
					Log2.log( Log2.INFO_LEVEL,getClass(),new StringBuffer().append("Table with name ").append(names[i]).append(" is not a local backup table: name unmatches pattern.").toString() );
					Log2.log( Log2.INFO_LEVEL,getClass(),new StringBuffer().append("Pattern 1:").append(backUp.toString_d()).toString() );
					Log2.log( Log2.INFO_LEVEL,getClass(),new StringBuffer().append("Pattern 2:").append(raw.toString_d()).toString() );
					completed=false;
				}
			} catch (SQLException e) {
				Log2.log( Log2.ERROR_LEVEL,getClass(),new StringBuffer().append("Cannot restore data from table ").append(names[i]).append(":").toString() );
				Log2.logError(getClass(), e);
				Log2.log( Log2.INFO_LEVEL,getClass(),"Site was restored uncompletely." );
				completed=false;
			}
		}	
		connectionPool.releaseConnection(c);
		return completed;
    }
    
    /**
     * Writes a table as its CREATE statement, taken from column 2 of SHOW CREATE TABLE, then each
     * row as column values in order. The same array is refilled for every row, so writeRow must
     * use it before returning. endTable is written only when all rows were read.
     */
    private void writeTable(String name,XmlBackupWriter writer) throws GetConnectionException, SQLException ,BackupException{
    	writer.startTable(name);
    	Connection c=connectionPool.getConnection();
		Statement stmt=null;
    	try{
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery("show create table "+name );
			rs.next();
			writer.writeCreateTable( rs.getString(2) );
			
			rs = stmt.executeQuery("select * from "+name);
			ResultSetMetaData md = rs.getMetaData();
			int ncol=md.getColumnCount();
			Object[] l=new Object[ncol];
			while(rs.next()){
				for(int i=0;i<ncol;i++){
					l[i]=rs.getObject(i+1);
				}
				writer.writeRow( l );
			}
    	}catch (BackupException e) {
    		ConnectionPool.closeStatement(stmt);
    		connectionPool.releaseConnection(c);
			throw e;
		}catch (SQLException e) {
    		ConnectionPool.closeStatement(stmt);
    		connectionPool.releaseConnection(c);
			throw e;
    	}						
		ConnectionPool.closeStatement(stmt);
		connectionPool.releaseConnection(c);
    	writer.endTable();
    }
   
    /**
     * Creates a table from its CREATE statement, replacing a table of the same name.
     */
    public void createTable(String createSql,String tableName) throws GetConnectionException, BackupCauseException{
    	Connection c=connectionPool.getConnection();
		Statement stmt = null;
    	try{
    			stmt = c.createStatement();
    			stmt.execute(createSql);
    			stmt.close();
    	}catch (SQLException e) {
    		// The first attempt fails e.g. when the name is taken; the table is then dropped and
    		// the statement run once more, and only a second failure is thrown as
    		// BackupCauseException.
    		try {
    			stmt.execute("drop table "+tableName);
				stmt.execute(createSql);
    			stmt.close();
			} catch (SQLException e1) {
				Log2.log( Log2.WARN_LEVEL,getClass(),new StringBuffer().append("cannot create table ").append(tableName).append(" with sql:").append(createSql).append( "\nunexpected error:").toString() );
				Log2.logError(getClass(), e1);
	    		connectionPool.releaseConnection(c);
    			throw new BackupCauseException(new StringBuffer().append("Cannot roll back - unable to create table ").append(tableName).toString(),e1);
			}
    	}						
		connectionPool.releaseConnection(c);
    }

   /**
     * Inserts one row of values into the given table.
     */
    public void insertRow(String tableName,ArrayList row)throws GetConnectionException{
    	if(row.size()==0) return;
    	Connection c=connectionPool.getConnection();
    	try{
			// One placeholder per value: three values give values(?,?,?), from ? plus ,? repeated
			// twice; empty rows returned earlier without taking a connection.
			PreparedStatement stmt=c.prepareStatement("insert into "+tableName+" values(?"+TextUtils.repeat(",?",row.size()-1)+")");
			for(int i=0;i<row.size();i++){
				stmt.setObject( i+1,row.get(i) );
			}
			stmt.execute();
			stmt.close();
    	}catch (SQLException e) {
    		Log2.log( Log2.ERROR_LEVEL,getClass(),new StringBuffer().append( "cannot write row ").append(row).append(" to table ").append(tableName).append(" reason:").toString());
			Log2.logError(getClass(), e);
			rowLost=true;
    	}						
		connectionPool.releaseConnection(c);
    }
    
    
    public void dropTable(String name) throws GetConnectionException, SQLException{
    	Connection c=connectionPool.getConnection();
    	try{
    		Statement stmt=c.createStatement();
			stmt.execute(new StringBuffer().append("drop table ").append(name).toString());
    	}catch (SQLException e) {
    		connectionPool.releaseConnection(c);
    		Log2.logError(getClass(), e);
    		throw e;
    	}						
		connectionPool.releaseConnection(c);
    }

    
    
    /**
     * Tells whether a gzip backup stream belongs to siteId by finding the SITE_ID pattern in the
     * head of the unpacked data and comparing its second group as a number; the stream is closed
     * after the check.
     */
    public boolean matchesSiteId(InputStream stream, long siteId,long size) throws IOException{
		Pattern siteIdPat=HtmlPatterns.SITE_ID;
		if( size > 3500 ){
			int headerHead= (int)Math.min(3500,size);
		}
		// only the head of the unpacked backup is searched for the site id
		byte[]buf=new byte[3500];
		GZIPInputStream gz=new GZIPInputStream(stream);
		// read may return fewer bytes than asked, so the loop reads until 3500 bytes are in or the
		// stream ends; unread bytes stay zero.
		int off=0,n;
		while(off<buf.length && (n=gz.read(buf,off,buf.length-off))>0) off+=n;
		Matcher m = siteIdPat.matcher( new String( buf ));
		if(m.find()){
			long l=Long.parseLong( m.group(2) );
			stream.close();
			return l==siteId;
		}else{
			stream.close();
			return false;
		}
    }
    
    /**
     * Replaces siteId's data with the backup in is and returns true only when the replay lost
     * nothing and the shared rows were committed. The current data is set aside and the site
     * unloaded from the engine first; a failed step before the commit puts the set-aside data
     * back.
     */
    public synchronized boolean restoreSite(final InputStream is,final long siteId,final SessionRegistry sessions){
    	
    	Thread t= new Thread( 
				new Runnable(){
					public void run() {
						// When backupSiteTables throws, arr stays this empty array and the cleanup
						// has no names to process; when unloadSite throws, it holds the full list.
						String[] arr=new String[0];
						try {
							arr = backupSiteTables(siteId);
							Engine.getInstance().unloadSite(siteId,sessions);    
						}catch(Throwable e1){
							Log2.log( Log2.ERROR_LEVEL,getClass(),"Cannot rollback site:" );
				    		Log2.logError(getClass(), e1);
				    		Log2.log( Log2.INFO_LEVEL,getClass(),"Trying to rehabilitate site and delete temporary tables:" );
				    		if(arr!=null){
				    			try{
				    				rollbackTables( arr );
				    				dropTables( arr );
				    				Log2.log( Log2.INFO_LEVEL,getClass(),"Success." );
				    			}catch(Throwable e2){
				    				Log2.log( Log2.INFO_LEVEL,getClass(),"Failure." );
						    		Log2.logError(getClass(), e2);
				    			}
				    		}
				    		success= false;
				    		return;
						}
						XmlSiteReader r;
						try {
							// GZIPInputStream reads the header here, so non-gzip input fails at
							// once and the set-aside data is put back.
							r = new XmlSiteReader(is);
						} catch (Throwable e1) {
				    		Log2.logError(getClass(), e1);
				    		rollbackTables(arr);
				    		try{dropTables(arr);}catch(Exception e2){Log2.logError(getClass(), e2);}
				    		success= false;
				    		return;
						}
						
						// Cleared before the replay; any row that insertRow lost turns the result
						// into a failure.
						rowLost=false;
						boolean res = r.restore(SiteBackup.this);
						if(rowLost) res=false;
				
						if(res){
				    		try {
								// A failure in the commit reports false without putting the
								// set-aside data back.
								commitTempTables();
								dropTables(arr);
							} catch (Exception e1) {
								Log2.logError(getClass(), e1);
								success= false;
								return;
							}
						}else{
							// After the renames back, the _backup_ names no longer exist and IF
							// EXISTS skips them, so the drop removes the prefixed copies.
							rollbackTables(arr);
				    		try{
				    			dropTables(arr);
				    		}catch(Exception e2){
				    			Log2.logError(getClass(), e2);
				    		}
						}
			    		success= res;
					}
        		}
        	);
    	t.start();
    	t.setPriority(Thread.MIN_PRIORITY);
    	do if(true){
    		try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException e) {}
    	}while(t.isAlive());
    	return success; 
    }
    
    
    /**
     * Stand-alone run: starts the engine from a config folder, makes sure the log file exists,
     * logs to the console, backs up site 4 to a file and prints the milliseconds taken.
     */
    public static void main(String[] args) throws Exception{
    	Engine.getInstance().activateWith( new AppSettings("E:/Work/dev/projects/M1/defaultroot/WEB-INF/config/") );
    	new AppSettings("E:/Work/dev/projects/M1/defaultroot/WEB-INF/config/").getString( AppSettings.systemLogging );
		String p="E:/Work/dev/projects/M1/defaultroot/WEB-INF/log/M1.log";
		File f=new File(p);
		try{
			if(!f.exists()){
				new File(p.substring(0,p.lastIndexOf(File.separator))).mkdirs();
				f.createNewFile(); 
		     }
		} catch(IOException e){};
		Log2.useConsoleOutput();
    	
		long t1 = System.currentTimeMillis();
		SiteBackup backup = new SiteBackup();
		backup.backupSite( 4 , new FileOutputStream("e:/temp/allsite.gz") );
		t1 = System.currentTimeMillis()-t1;
		System.out.println(t1);
		
		System.exit(0);
    }

}
