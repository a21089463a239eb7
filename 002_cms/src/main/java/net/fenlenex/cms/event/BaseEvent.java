/*
 * Base for events carrying a type, time, duration, payload and source through plain getters and
 * setters; subclasses supply handle, which lets any event be queued as an EventHandler. The type
 * starts at 0, the value of NONE, until setType is called.
 */
package net.fenlenex.cms.event;

public abstract class BaseEvent implements EventHandler {

  public static final int NONE = 0;

  private int type;

  private long time;

  private long duration;

  private Object payload;

  private String source;

  public abstract void handle();

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public Object getPayload() {
    return payload;
  }

  public void setPayload(Object payload) {
    this.payload = payload;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }
}
