/*
 * Keeps one DefaultContext per thread in a map keyed by the thread object, and every access to the
 * map is synchronized. A thread must bind a context before it calls getContext, and it should
 * unbind the context when it is done so the entry is removed.
 */
package net.fenlenex.cms.context.thread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.context.Context;
import net.fenlenex.cms.context.ContextException;
import net.fenlenex.cms.context.ContextFactory;

public class ThreadContextFactory extends ContextFactory
{
  private HashMap contexts = new HashMap();

  public DefaultContext bind(DefaultContext context)
  {
    // While the factory is disabled, the caller's context object loses its response before it is
    // stored.
    if (!(isEnabled())) {
      context.setResponse(null);
    }

    synchronized (this.contexts) {
      // Returns the context this thread had before, or null if there was none.
      return ((DefaultContext)this.contexts.put(currentThreadKey(), context)); } 
  }

  public DefaultContext unbind() {
    synchronized (this.contexts) {
      return ((DefaultContext)this.contexts.remove(currentThreadKey())); }
  }

  /**
   * Searches a snapshot of the map so the lock is not held during the scan, then removes the first
   * thread entry whose context equals the given one. It returns the removed context, or null if
   * none matches.
   */
  public DefaultContext unbindContext(Context context) {
    HashMap tmp = null;
    synchronized (this.contexts) {
      tmp = (HashMap)this.contexts.clone();
    }

    for (Iterator i = tmp.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      DefaultContext c = (DefaultContext)e.getValue();
      if (c.equals(context)) {
        synchronized (this.contexts) {
          this.contexts.remove(e.getKey());
        }
        return c;
      }
    }

    return null;
  }

  public Context getContext() throws ContextException {
    synchronized (this.contexts) {
      Context c = (Context)this.contexts.get(currentThreadKey());

      if (c == null) {
        // A thread that never called bind, or has already called unbind, gets this exception
        // instead of a null.
        throw new ContextException();
      }

      return c;
    }
  }

  // Contexts are stored per thread, keyed by the current thread itself
  private Object currentThreadKey() {
    return Thread.currentThread();
  }
}
