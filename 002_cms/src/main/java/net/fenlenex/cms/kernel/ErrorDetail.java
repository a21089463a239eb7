/*
 * Holds one error's message, code and source as plain strings on top of the inherited Entity
 * fields, and each accessor reads or writes its field with no checks.
 */
package net.fenlenex.cms.kernel;

/** Information about single error */

public class ErrorDetail extends Entity {

  private String message;
  private String code;
  private String source;

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String getSource() {
    return source;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setSource(String source) {
    this.source = source;
  }
}
