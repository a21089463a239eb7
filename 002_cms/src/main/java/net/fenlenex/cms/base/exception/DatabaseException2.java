/*
 * Checked exception with the four usual constructors, each forwarding to Exception; unlike
 * DatabaseException, it prints no stack trace when built.
 */
package net.fenlenex.cms.base.exception;

public class DatabaseException2 extends Exception {

  public DatabaseException2(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabaseException2(String message) {
    super(message);
  }

  public DatabaseException2(Throwable cause) {
    super(cause);
  }

  public DatabaseException2() {
    super();
  }

}
