/*
 * Base class for scheduler timer tasks. Subclasses supply execute and a configuration map. run
 * wraps execute, updates the execution and failure counters and reports an outcome code to the
 * TaskScheduler instance when one exists. The schedule is an absolute start time plus an optional
 * period, from which getDelay works out the wait until the next run.
 */
package net.fenlenex.cms.logic.scheduler;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TimerTask;

import net.fenlenex.cms.logic.util.ErrorLog;

public abstract class SchedulerTask extends TimerTask {
    private long id = 0;
    private String name = "";
    /**
     * Starts at construction time, so a new task has a delay of zero.
     */
    private long scheduleTime = System.currentTimeMillis();
    private long period = 0;
    private boolean persistent = false;
    /**
     * Any non-zero value changes the outcome code reported for a failed run from 1 to 2.
     */
    private long reloadable = 0;
    private boolean synchronous = false;
    private long execCount = 0;
    private long failCount = 0;

    /**
     * Outcome codes: 0 for normal completion, 1 for TaskAbortException or a failure with
     * reloadable zero, 2 for a failure with reloadable non-zero. An abort counts as an execution,
     * not a failure.
     */
    public void run() {
        try {
            this.execute();
            this.execCount++;
            TaskScheduler ss = TaskScheduler.getInstance();
            // With no scheduler instance, the counters are still updated but nothing is recorded.
            if (ss != null) {
                ss.recordExecution(this, 0);
            }
        } catch (TaskAbortException abort) {
            this.execCount++;
            TaskScheduler ss = TaskScheduler.getInstance();
            if (ss != null) {
                ss.recordExecution(this, 1);
            }
        } catch (Exception ex) {
            this.failCount++;
            ErrorLog.logException(super.getClass(), ex);
            TaskScheduler ss = TaskScheduler.getInstance();
            if (ss != null) {
                if (this.getReloadable() == 0) {
                    ss.recordExecution(this, 1);
                } else {
                    ss.recordExecution(this, 2);
                }
            }
        }
    }

    public abstract void execute() throws Exception;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getScheduleTime() {
        return this.scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public long getPeriod() {
        return this.period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    public void setPersistent(boolean persistent) throws NotPersistableException {
        if (persistent) {
            // a persistent task needs a public no-argument constructor
            Constructor[] cons = this.getClass().getConstructors();
            int k = 0;
            // getConstructors lists only public constructors; the loop stops at the first one with
            // no parameters, and k == cons.length means none exists.
            while ((k < cons.length) && (cons[k].getParameterTypes().length != 0)) {
                k++;
            }
            if (k == cons.length) {
                throw new NotPersistableException();
            }
        }
        // Clearing the flag needs no check.
        this.persistent = persistent;
    }

    public abstract Map getConfiguration();

    public abstract void setConfiguration(Map configuration);

    public void setDelay(long delay) {
        // Negative delays are clamped, so the task is never scheduled before the time of this
        // call.
        if (delay < 0) {
            delay = 0;
        }
        this.scheduleTime = System.currentTimeMillis() + delay;
    }

    public long getDelay() {
        long when = this.getScheduleTime();
        // A schedule time of 0 is treated as due now.
        if (when == 0) {
            return 0;
        }
        long currentTime = System.currentTimeMillis();
        // One-shot tasks (period 0) return when - now, floored at 0. For periodic tasks already
        // past their start, the next slot is taken: when=1000, period=300, now=1700 gives
        // 700/300+1=3, so 1000+900-1700=200. At now=1600, exactly on a slot, the result is 300
        // rather than 0.
        return (this.getPeriod() == 0 ? when - currentTime < 0
                ? 0 : when - currentTime : (currentTime <= when ? when - currentTime
                    : when + ((currentTime - when) / this.getPeriod() + 1) * this.getPeriod()
                    - currentTime));
    }

    public long getExecCount() {
        return this.execCount;
    }

    public long getFailCount() {
        return this.failCount;
    }

    public long getReloadable() {
        return this.reloadable;
    }

    public void setReloadable(long reloadable) {
        this.reloadable = reloadable;
    }

    public boolean isSynchronous() {
        return this.synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }
}
