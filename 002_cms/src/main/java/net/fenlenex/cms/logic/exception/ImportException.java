/*
 * Checked exception for import failures, carrying a message and optionally the underlying cause.
 */
package net.fenlenex.cms.logic.exception;

public class ImportException extends Exception
{
    public ImportException(String msg)
    {
        super(msg);
    }
    public ImportException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
