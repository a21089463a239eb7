/*
 * Single callback that the queue's consumer thread runs for each entry.
 */
package net.fenlenex.cms.event;

public interface EventHandler {

  void handle();
}
