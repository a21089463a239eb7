/*
 * Stores text content for an owner in MySQL tables whose names embed the owner id, such as
 * "_7_content", together with a registry row in "_7_entity". Each method borrows a connection from
 * the shared pool and returns it in a finally block. Failures are logged and rethrown as
 * DatabaseException, except in createContentTable, which only logs them. saveContent assigns a
 * fresh global id before inserting, getContent maps the row through readRow, and
 * createContentTable clones a content table under a new prefix, shifting row ids and the module
 * ids written inside the text by an offset.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import jregex.MatchIterator;
import jregex.MatchResult;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.ContentService;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.Log2;

public class ContentStorage implements ContentService {

	/**
	 * Pool singleton shared by all methods; every connection taken from it is released in finally,
	 * so it goes back to the pool even when a query throws.
	 */
	private ConnectionPool connections = ConnectionPool.getInstance();
	
	public Token saveContent(Token archive, long ownerId)throws DatabaseException {
	
		Connection conn = null;
		
		try {
			conn = connections.getConnection();
			
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
			
			// The id comes from the same connection and is set on the caller's token before any
			// insert, so the returned token carries its new id.
			long objId = GlobalIdGenerator.nextId(conn);				
			
			archive.setId(objId);
						
			// write content string
			
			String content = archive.getValue(); 
			// A null value is stored as an empty string, so the text column never receives null
			// from this method.
			if (content == null) content = "";
				
			// Registers the object and names the table that holds it; for owner 7 and id 100 this
			// inserts (100,'_7_content') into _7_entity.
			st.executeUpdate("insert into _"+ownerId+"_entity values ("+objId+",'_"+ownerId+"_content')");
									
			// The text is bound as a parameter, while the table name and id are concatenated into
			// the SQL.
			PreparedStatement contst = conn.prepareStatement(
					"insert into _"+ownerId+"_content ( ID,text)"+
						"values ("+objId+",?)");
			contst.setString(1, content);
			contst.executeUpdate();
			contst.close();
			st.close();
			
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			throw new DatabaseException(e.toString(), e);
		}finally{
			connections.releaseConnection(conn);
		}
	
	
		return archive;
	}
	
	public Token getContent(long objId, long ownerId)throws DatabaseException {
		

		// Stays null when no row has that ID, so callers get null rather than an exception for a
		// missing object.
		Token archive=null;
		Connection conn = null;
		try {
		
			conn = connections.getConnection();
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select * from _"+ownerId+"_content where ID="+objId);
			if(rs.next()){
				archive = readRow(rs,ownerId);
			}
			rs.close();
			st.close();
			
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			throw new DatabaseException(e.toString(), e);
		}finally{
			connections.releaseConnection(conn);
		} 
				
		return archive;
	}
	
	/**
	 * Matches the row by archive.getId(); when no row matches, nothing changes and the method
	 * still returns true.
	 */
	public boolean updateContent(Token archive, long ownerId, long perunId)throws DatabaseException {

		Connection conn = null;
		try {
			conn = connections.getConnection();
			
			String content = archive.getValue(); 
			if (content == null) content = "";
				
			PreparedStatement contst = conn.prepareStatement("update _"+ownerId+"_content "+
					"set text=? where ID="+archive.getId());
			contst.setString(1, content);
			contst.executeUpdate();
			contst.close();
			
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			throw new DatabaseException(e.toString(), e);
		}finally{
			connections.releaseConnection(conn);
		}
	
		return true;
	}
	
	public boolean deleteContent(long contentId, long ownerId) throws DatabaseException {

		boolean success = true;
		Connection conn = null;
		try {
			conn = connections.getConnection();
			Statement st = conn.createStatement();
			// Removes the content row, then its reference rows, then the entity registry row, all
			// through one statement on one connection.
			st.executeUpdate("delete from _"+ownerId+"_content where ID="+contentId);
			st.executeUpdate("delete from _"+ownerId+"_references where contentId="+contentId);
			st.executeUpdate("delete from _"+ownerId+"_entity where ID="+contentId);
			st.close();
			
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			throw new DatabaseException(e.toString(), e);
		}finally{
			connections.releaseConnection(conn);
		}
		
		return success;
	}
	
	
	/*
	 * --------------- F U N C T I O N A L   S E C T I O N ---------------------
	 */ 

	
	private Token readRow(ResultSet rs, long ownerId) throws DatabaseException{
		Token token = new Token();
		try {
			token.setId(rs.getLong("ID"));
			token.setValue(rs.getString("text"));
			// Closes the result set after mapping, so only the current row is read.
			rs.close();
		} catch (Exception e) {
			
			throw new DatabaseException(e.toString(), e);
		}
		return token;
	}

	/** 
	 * @see ContentService#createContentTable(String, String, long)
	 */
	public long createContentTable(String sourcePrefix, String targetPrefix, long offset) {
		
		// Stays 0 if any step throws, because the catch block only logs.
		long maxID = 0;
		Connection conn = null;
		Connection updConn = null;
		try {
			conn = connections.getConnection();
			Statement st = conn.createStatement();
			ContentTable dstTable = new ContentTable(targetPrefix);
			// Copies the rows with shifted ids, e.g. offset 1000 turns row 5 into row 1005. If the
			// target table already exists, no rows are copied, but the rewriting loop below still
			// runs over its existing rows.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS "+dstTable.getTableName()
				+" SELECT id + "+offset+" AS id"+
				", text"+
				" FROM "+sourcePrefix+dstTable.suffix());
			
			ResultSet resultSet = st.executeQuery("SELECT * FROM "+dstTable.getTableName());	
			
			// Переиндексация текста всех блоков нового типа 
			// (идентификаторы модулей в тексте сдвигаются на offset)
			updConn = connections.getConnection();
			// Updates go through the second connection, updConn, while this result set on conn
			// stays open.
			while( resultSet.next() ){
				long id = resultSet.getLong("id");
				String text = resultSet.getString("text");
				// Group 1 holds the module id digits inside each escaped module reference in the
				// text.
				MatchIterator mi = HtmlPatterns.ESCAPED_MODULE_ID.matcher(text).findAll();
				StringBuffer str = new StringBuffer();
				// pos marks the end of the text already copied into str.
				int pos = 0;
				
				while( mi.hasMore() ){
					MatchResult mr = mi.nextMatch();
					
					long moduleId=0;
					try{
						moduleId = Long.parseLong(mr.group(1)); 
					}catch(Exception e){
						Log2.log(Log2.WARN_LEVEL, getClass(), "incorrect module descriptor in content with ID="+id);
						Log2.logError(getClass(), e);
						// pos is left unchanged, so an unparsable id is kept as written when the
						// following text is copied.
						continue;
					}
					
					// Copies text up to the digits, then the shifted id; with offset 1000, id 12
					// becomes 1012.
					str.append( text.substring(pos, mr.start(1)) + (moduleId+offset) );
					pos = mr.end(1);
				}
				
				// Appends the text after the last rewritten id, or the whole text when nothing
				// matched.
				str.append(text.substring(pos));
				
				PreparedStatement contst = updConn.prepareStatement("UPDATE "+dstTable.getTableName()
						+" SET text = ?"+
						" WHERE id = "+id);
				contst.setString(1, str.toString());
				contst.execute();
				contst.close();
			}
			// Released here and set to null so that the finally block does not release it a second
			// time.
			connections.releaseConnection(updConn);
			updConn = null;
			
			resultSet = st.executeQuery("SELECT MAX(id) FROM "+dstTable.getTableName());
			resultSet.next();
			// On an empty table MAX(id) is SQL NULL, which getLong reads as 0, so 0 is returned.
			maxID = Math.max ( maxID, resultSet.getLong(1) );			
			
			st.close();
			st = null;
			
		} catch (Exception e) {
			Log2.logError(getClass(), e);
		}finally{
			connections.releaseConnection(conn);
			conn = null;
			connections.releaseConnection(updConn);
		}
		
		return maxID; 
	}

	public ArrayList listContents(long ownerId) throws DatabaseException {
		ArrayList ids = new ArrayList();
		Connection conn = null;
		try{
			conn = connections.getConnection();
			Statement st = conn.createStatement();
			NameKeeper nameKeeper = new ContentTable("_"+ownerId+"_");
			ResultSet rs = st.executeQuery("SELECT id FROM "+nameKeeper.getTableName());

			while(rs.next()){
				// Each id is boxed as a Long in a raw list, in the order the query returns them.
				ids.add(new Long(rs.getLong(1)));
			}
			st.close();
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			throw new DatabaseException(e.toString(), e);
		}finally{
			connections.releaseConnection(conn);
			conn = null;
		}
		return ids;
	}
}
