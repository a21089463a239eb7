/*
 * Copies the group and user data-rights tables from a source prefix into tables named after a
 * target entity, adding newDataId to every id column. Both copies run through one pooled
 * statement. The statement is closed in finally only if an exception left it open, and the
 * connection is always released.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.Statement;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.DataRightsService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;

public class RightsStorage extends DataRightsService {
	
	private ConnectionPool connections = ConnectionPool.getInstance();
	
	public long countDataRights(String sourceTableId, String perunEnityId, long newDataId) throws DatabaseException {
		
		long maxID = 0;
		
		Connection conn = null;
		Statement st = null;
		try {
			conn = connections.getConnection();
			st = conn.createStatement();
			
			// Создаем таблицу, куда записываем данные ограничений доступа на объекты для групп пользователей
			GroupDataRightTable dstGroupTable = new GroupDataRightTable(perunEnityId);
			// With newDataId 500, dataID 3 and groupID 2 become 503 and 502, and rights is copied
			// unchanged. An existing target table is left as it is.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS "+dstGroupTable.getTableName()
				+" SELECT dataID + "+newDataId+" AS dataID"+
				", groupID + "+newDataId+" AS groupID"+
				", rights"+
				" FROM "+sourceTableId+dstGroupTable.suffix());
			
			// Создаем таблицу, куда записываем данные ограничений доступа на объекты для пользователей
			UserDataRightTable dstUserTable = new UserDataRightTable(perunEnityId);
			// userID gets the same shift, while rightEnabled and rightDisabled are copied
			// unchanged.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS "+dstUserTable.getTableName()
				+" SELECT dataID + "+newDataId+" AS dataID"+
				", userID + "+newDataId+" AS userID"+
				", rightEnabled"+
				", rightDisabled"+
				" FROM "+sourceTableId+dstUserTable.suffix());
			
			st.close();
			// Set to null after a normal close so the finally block skips closing it again.
			st = null;
			
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			throw new DatabaseException(e.toString(), e);
		}finally{
			if (st != null) {
				try { st.close(); } catch (Exception e) { Log2.logError(getClass(), e); }
			}
			connections.releaseConnection(conn);
			conn = null;
		}
		
		return maxID; 
	}
}
