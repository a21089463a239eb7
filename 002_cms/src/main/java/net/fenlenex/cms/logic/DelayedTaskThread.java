package net.fenlenex.cms.logic;

import java.util.Vector;

import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.Pair;

/**
 * Thread that applies scheduled changes to objects once their deadlines pass
 */
public class DelayedTaskThread extends Thread {

    /**
     * Parallel lists: entry i here is an (absolute time in milliseconds, object id) pair.
     * values[i] holds its state, so both lists must always change together.
     */
    private Vector deadlines = new Vector();

    private Vector values = new Vector();

    public DelayedTaskThread() {}

    /**
     * Sets an object to be changed at a given time
     */
    public synchronized void schedule(long time, long id, long state) {
        // The time is compared with System.currentTimeMillis(), so it is absolute, not a delay.
        deadlines.add(new Pair(new Long(time), new Long(id)));
        values.add(new Long(state));
    }

    /**
     * Removes every entry for the given object id, not just the first.
     */
    public synchronized void cancel(long value) {
        for (int i = 0; i < deadlines.size(); i++) {
            // if got search value
            if ( ( (Long) ( (Pair) deadlines.get(i)).getSecond()).longValue() ==
                value) {
                // remove the item
                deadlines.remove(i);
                values.remove(i);
                // Step back so the entry shifted into slot i is also checked.
                i--;
            }
        }

    }

    @Override
    public void run() {
        try {
            // infinite cycle
            while (true) {
                synchronized (this) {
                // for each item in the collection
                for (int i = 0; i < deadlines.size(); i++) {
                    // if deadline passed
                    if ( ( (Long) ( (Pair) deadlines.get(i)).getFirst()).
                        longValue()
                        < System.currentTimeMillis()) {
                        // After a removal the entry shifted into slot i is skipped and checked on
                        // the next pass, 5 seconds later.
                        try {
                            // reload the object
                            Engine.getInstance().refreshReferences(((Long) ( (Pair) deadlines.get(i)).getSecond()).
                                    longValue(), ((Long) values.get(i)).longValue());
                            // remove the item
                            deadlines.remove(i);
                            values.remove(i);
                        } catch (Exception ex) {
                            // A failed reload is dropped, not retried.
                            Log2.logError(this.getClass(), ex);
                            // remove the item
                            deadlines.remove(i);
                            values.remove(i);
                        }
                    }
                }
                }
                // sleep for 5 seconds
                sleep(5000l);
            }
        } catch (InterruptedException ie) {
            // An interrupt during sleep ends the thread after logging; remaining entries are never
            // applied.
            Log2.logError(this.getClass(), ie);
        }
    }

}
