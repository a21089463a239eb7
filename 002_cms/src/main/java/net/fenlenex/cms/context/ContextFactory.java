/*
 * Holds one factory for the whole process, starting as a ThreadContextFactory, which setFactory
 * can replace with any non-null factory. The per-instance enabled flag is read by
 * ThreadContextFactory when it binds contexts.
 */
package net.fenlenex.cms.context;

import net.fenlenex.cms.context.thread.ThreadContextFactory;

public abstract class ContextFactory
{
  private static ContextFactory factory = new ThreadContextFactory();
  private boolean enabled = true;

  public abstract Context getContext();

  public static ContextFactory getFactory()
  {
    return factory;
  }

  public static void setFactory(ContextFactory newFactory)
  {
    if (newFactory == null) {
      throw new IllegalArgumentException("no ContextFactory specified");
    }
    factory = newFactory;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
