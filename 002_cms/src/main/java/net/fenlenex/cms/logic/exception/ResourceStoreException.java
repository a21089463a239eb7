/*
 * Checked exception that carries only a message describing the failure to its caller.
 */
package net.fenlenex.cms.logic.exception;

public class ResourceStoreException extends Exception
{
	public ResourceStoreException(String msg)
	{
		super(msg);
	}
}
