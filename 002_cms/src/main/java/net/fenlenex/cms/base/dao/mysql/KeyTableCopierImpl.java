/*
 * Builds a key table from a source table with one CREATE TABLE ... SELECT that copies key_string
 * and shifts every value by an offset. The connection is borrowed from the shared pool and handed
 * back in finally.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.Statement;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.IndexService;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Copies a set of elements of the table <code>key_table</code>
 *
 *
 * @see    IndexService
 */
public class KeyTableCopierImpl implements IndexService
{
  private ConnectionPool db = ConnectionPool.getInstance();

  @Override
  public long createIndexTable( String sourceTable, String targetTable, long indexIdOffset )
  {
    Connection conn = null;
    Statement stmt = null;
    try
    {
      conn = db.getConnection();
      stmt = conn.createStatement();
      IndexTable table = new IndexTable( targetTable );
      // With offset 1000, a source row whose value is 5 lands in the target as 1005; key_string is
      // copied unchanged.
      stmt.executeUpdate( new StringBuffer(256)
        .append( "CREATE TABLE IF NOT EXISTS " )
        .append( table.getTableName() )
        .append( " SELECT " )
        .append( "key_string" )
        .append( ", " )
        .append( "value" )
        .append( " + " )
        .append( indexIdOffset )
        .append( " AS value" )
        .append( " FROM " )
        .append( sourceTable )
        .append( table.suffix() )
        .toString() );
      stmt.close();
    }
    catch(Exception e)
    {
      Log2.logError( getClass(), e  );
      return 0;
    }
    finally
    {
      if ( stmt != null ) try { stmt.close(); } catch ( Exception e ) {}
      db.releaseConnection( conn );
    }
    // Success and logged failure both return 0.
    return 0;
  }
}
