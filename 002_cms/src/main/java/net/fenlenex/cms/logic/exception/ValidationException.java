/*
 * Checked exception that carries only a message, with no underlying cause attached.
 */
package net.fenlenex.cms.logic.exception;

public class ValidationException extends Exception
{
	public ValidationException(String msg)
	{
		super(msg);
	}
}
