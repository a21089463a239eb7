/*
 * Adds a timestamp to BaseEvent, which ModuleEvent uses for its module lookup.
 */
package net.fenlenex.cms.event;

public abstract class TimedEvent extends BaseEvent {

    private long timestamp;

    public long getTimestamp() {
	return timestamp;
    }

    public void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
    }
}
