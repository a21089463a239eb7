/*
 * Mutable holder of one string that starts as "Start value" and never becomes null.
 */
package net.fenlenex.cms.base.exception;

public class LabelHolder {

  private String name = "Start value";

  public LabelHolder() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    if (name != null) {
      this.name = name;
    }
  }
}
