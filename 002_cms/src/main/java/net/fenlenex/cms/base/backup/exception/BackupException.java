/*
 * Checked exception for backup failures, such as calls made out of order.
 */
package net.fenlenex.cms.base.backup.exception;

public class BackupException extends Exception {

	public BackupException(String message) {
		super(message);
	}
	
}
