package net.fenlenex.cms.kernel;

/** Limits for the data repository */

public class Limits extends Element {  

  /**
   * All numeric limits start at 0. No setter checks ranges or that minSize stays below maxSize.
   */
  private long maxSize;
  private long maxCount;

  private long minSize;

  private long warnSize;
  private long timeout;
  /**
   * Starts as an empty string, so it is not null unless null is set.
   */
  private String message = "";
  /**
   * Limits are applied by default until disabled.
   */
  private boolean enabled = true;

  public Limits() {
  }

  /** Maximum size per file */
  public long getMaxSize() {
    return this.maxSize;
  }

  /** Maximum size per file */
  public void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
  }

  /** Maximum number of files */
  public long getMaxCount() {
    return maxCount;
  }

  /** Maximum number of files */
  public void setMaxCount(long maxCount) {
    this.maxCount = maxCount;
  }

  /** Minimum size */
  public long getMinSize() {
    return minSize;
  }

  /** Minimum size */
  public void setMinSize(long minSize) {
    this.minSize = minSize;
  }

  /** Size of file we should issue a warning for */
  public long getWarnSize() {
    return warnSize;
  }

  /** Size of file we should issue a warning for */
  public void setWarnSize(long warnSize) {
    this.warnSize = warnSize;
  }

  /** Message to display to the user */
  public String getMessage() {
    return message;
  }

  /** Message to display to the user */
  public void setMessage(String message) {
    this.message = message;
  }

  /** <b>True</b> if support for the limits is enabled else disabled */
  public boolean isEnabled() {
    return enabled;
  }

  /** <b>True</b> if support for the limits is enabled else disabled */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

}
