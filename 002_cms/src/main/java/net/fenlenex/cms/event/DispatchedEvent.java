package net.fenlenex.cms.event;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Event that is handed to the engine for dispatching
 * 
 */
public class DispatchedEvent extends TimedEvent {

  /**
   * Hands this event to the engine.
   */
  public void handle() {
    // A DatabaseException from dispatch is only logged and never reaches the caller.
    try {
      Engine.getInstance().logTimedEvent(this);
    } catch (DatabaseException e) {
      Log2.logError(getClass(), e);
    }
  }
}
