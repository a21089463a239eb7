/*
 * Checked exception built either empty or around an underlying cause, which getCause then returns.
 */
package net.fenlenex.cms.base.exception;

public class GetConnectionException extends Exception {

  public GetConnectionException() {
    super();
  }

  public GetConnectionException(Throwable e) {
    super(e);
  }

}
