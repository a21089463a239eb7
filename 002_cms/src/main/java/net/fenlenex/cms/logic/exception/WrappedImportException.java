/*
 * Checked exception whose only constructor takes both a message and an underlying cause.
 */
package net.fenlenex.cms.logic.exception;

public class WrappedImportException extends Exception
{
  public WrappedImportException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

}
