/*
 * Delivers an event to modules: ModuleSupport turns the module name and event type into type
 * strings, the engine returns the modules matching those types at the event's timestamp, and each
 * one is notified with the type, sequence, time and info. A DatabaseException is logged, and the
 * modules not yet notified are skipped.
 */
package net.fenlenex.cms.event;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;

/**
 * Event that is passed to the modules found for its types
 * 
 */
public class ModuleEvent extends TimedEvent {

  private String moduleName;

  private String info;

  private long sequence;

  /**
   * Passes itself to all modules found for the event types.
   */
  public void handle() {
    int eventType = getType();
    long eventTime = getTime();
    try {
      Engine engine = Engine.getInstance();
      String[] types = ModuleSupport.getTypes(moduleName, eventType);
      // The lookup uses the timestamp from TimedEvent, while modules receive getTime, so the two
      // values can differ.
      AbstractModule[] installed = engine.getModules(getTimestamp(), types);
      for (int i = 0; i < installed.length; ++i) {
        installed[i].notify(eventType, getSequence(), eventTime, info);
      }
    } catch (DatabaseException e) {
      Log2.logError(getClass(), e);
    }
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public long getSequence() {
    return sequence;
  }

  public void setSequence(long sequence) {
    this.sequence = sequence;
  }
}
