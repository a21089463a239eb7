package net.fenlenex.cms.base.exception;

/**
 * Prints its stack trace as soon as it is created.
 */
public
class DatabaseException extends Exception {
  /**
   * @param  msg  error message
   * @param  e  the real exception
   */
  public DatabaseException(String msg, Throwable e) {
     super(msg , e);
     // Runs after super so the printed trace includes the message and cause.
     printStackTrace();
  }
}
