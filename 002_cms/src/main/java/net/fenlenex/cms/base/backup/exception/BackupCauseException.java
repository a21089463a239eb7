/*
 * Checked exception for backup failures, carrying a message and cause.
 */
package net.fenlenex.cms.base.backup.exception;

public class BackupCauseException extends Exception {

	public BackupCauseException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
