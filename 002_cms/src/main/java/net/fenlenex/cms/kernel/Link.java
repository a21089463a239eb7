/*
 * Carries a URL together with numeric level, size, order, count, timestamp and priority values,
 * and orders links by priority alone.
 */
package net.fenlenex.cms.kernel;

public class Link extends Entity implements Comparable {

  String url;
  long level, size, order, count, timestamp, priority;
  
  public Link() {
    
  }

  public long getLevel() {
    return level;
  }

  public long getSize() {
    return size;
  }

  public long getOrder() {
    return order;
  }

  public long getCount() {
    return count;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public long getPriority() {
    return priority;
  }

  public void setLevel(long level) {
    this.level = level;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setOrder(long order) {
    this.order = order;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setPriority(long priority) {
    this.priority = priority;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String toString() {

    // Only the URL is printed; the numeric fields are left out.
    return new StringBuffer().append("url:").append(url).toString();
  }

  /**
   * Equal priorities give 0 even when the URLs differ, so a sort keeps such links in an arbitrary
   * relative order; for example, priorities 3 and 1 return 1, so 1 sorts first; a non-Link
   * argument throws ClassCastException.
   */
  public int compareTo(Object obj) {
    if (this.priority > ((Link)obj).priority) return 1;
    else if (this.priority < ((Link)obj).priority) return -1;
    return 0;
  }
}
