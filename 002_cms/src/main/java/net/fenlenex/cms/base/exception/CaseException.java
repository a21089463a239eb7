/*
 * Checked exception whose four constructors pass message and cause straight to Exception, allowing
 * it to wrap another throwable.
 */
package net.fenlenex.cms.base.exception;

public class CaseException extends Exception {

  public CaseException() {
    super();
  }

  public CaseException(String s) {
    super(s);
  }

  public CaseException(String s, Throwable cause) {
    super(s, cause);
  }

  public CaseException(Throwable cause) {
    super(cause);
  }

}
