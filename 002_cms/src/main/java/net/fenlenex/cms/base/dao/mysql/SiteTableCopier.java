/*
 * Creates an entity registry table for a new table prefix by copying the source registry, shifting
 * each id by an offset and moving each table_name onto the destination prefix, then reports the
 * highest id now in the target. Rows named site and the source's statistics table are left out.
 * Errors are logged and yield 0.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.EntityRegistry;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Kopiuje wpisy tablicy źródłowej (kolumny <code>id</code> i <code>table_name</code>)
 * do nowej tablicy, pomijając wpisy <code>site</code> oraz tablicy statystyk.
 *
 * @see net.fenlenex.cms.base.EntityRegistry
 */
public class SiteTableCopier implements EntityRegistry
{
  private ConnectionPool db = ConnectionPool.getInstance();

  @Override
  public long createEntityTable( String sourceTableName, String destinationTableName, long entityIdOffset )
  {
    long lastId = 0;
    Connection conn = null;
    Statement stmt = null;
    try
    {
      conn = db.getConnection();
      stmt = conn.createStatement();
      EntityTable table = new EntityTable( destinationTableName );

      // The rename drops the first LENGTH(sourceTableName) characters and prepends
      // destinationTableName: with source _1_ and destination _2_, _1_template becomes
      // _2_template, and id 40 with offset 100 becomes 140.
      stmt.executeUpdate( new StringBuffer(256)
        .append( "CREATE TABLE IF NOT EXISTS " )
        .append( table.getTableName() )
        .append( " SELECT " )
        .append( "id" )
        .append( " + " )
        .append( entityIdOffset )
        .append( " AS id, " )
        .append( "CONCAT('" )
        .append( destinationTableName )
        .append( "'," )
        .append( "SUBSTRING(" )
        .append( "table_name" )
        .append( ",LENGTH('" )
        .append( sourceTableName )
        .append( "')+1)) AS table_name" )
        .append( " FROM " ).append( sourceTableName ).append( table.suffix() )
        .append( " WHERE " )
        .append( "table_name" )
        .append( " != 'site' AND " )
        .append( "table_name" )
        .append( " != '" )
        .append( sourceTableName )
        .append( "statistics'" )
        .toString() );

      ResultSet r = stmt.executeQuery( new StringBuffer(64)
        .append( "SELECT MAX(" )
        .append( "id" )
        .append( ") FROM " )
        .append( table.getTableName() )
        .toString() );
      // MAX over an empty table yields one row holding NULL, which getLong reads as 0, so lastId
      // stays 0.
      r.next();
      lastId = Math.max( lastId, r.getLong( 1 ) );
      stmt.close();
    }
    catch(Exception e)
    {
      Log2.logError( getClass(), e  );
    }
    finally
    {
      if( stmt != null ) try { stmt.close(); } catch(Exception ignored) {}
      db.releaseConnection( conn );
    }
    return lastId;
  }
}
