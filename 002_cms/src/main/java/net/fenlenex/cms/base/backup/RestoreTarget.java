/*
 * Receiver of a restored backup: createTable takes a table's CREATE statement and name, insertRow
 * takes one row's column values in column order.
 */
package net.fenlenex.cms.base.backup;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.backup.exception.BackupCauseException;

public interface RestoreTarget {

    
	public abstract void createTable(String createQuery,String tableName) throws GetConnectionException, BackupCauseException;

	
	public abstract void insertRow(String tableName, ArrayList rowData) throws GetConnectionException;

}
