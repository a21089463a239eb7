package net.fenlenex.cms.logic.scheduler;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TimerTask;

import net.fenlenex.cms.logic.util.Log2;

/**
 * This abstract class represents the task that can be scheduled in the 
 * TaskScheduler. Here configuration means a map of java objects that uniquely
 * identify the task and it's parameters. Such a map is used in storing and
 * recreating the task after system restart. For a task to be able to store
 * and recreate itself, it should have a no-parameters constructor.
 * 
 *
 */
public abstract class SchedulerTask extends TimerTask{
    /**
     * Zero until assigned; the scheduler deletes stored tasks by this id.
     */
    private long id = 0L;
    private String name = "";
	/**
	 * Defaults to creation time, so a task scheduled without further setup runs as soon as the
	 * timer allows.
	 */
	private long scheduleTime = System.currentTimeMillis();
    private long period = 0;
    private boolean persistent = false;
    /**
     * Retry timeout in milliseconds after a failure; 0 means a failing task is aborted instead.
     */
    private long reloadable = 0;
    private boolean synchronous = false;
    private long execCount = 0L;
    private long failCount = 0L;

    /**
     * A clean run or a TaskAbortException counts as an execution, and any other exception counts
     * as a failure. The outcome is reported only after execute returns or throws.
     */
    public void run(){
        TaskScheduler scheduler;
        
        try{
            this.execute();
            execCount++;
            // currentInstance is used instead of getInstance so a task firing after shutdown does
            // not create a new scheduler. With no instance the outcome is dropped.
            scheduler = TaskScheduler.currentInstance();
            if(scheduler != null) scheduler.handleOutcome(this, TaskScheduler.EXECUTED);
        }catch(TaskAbortException e){
            // An abort raises the execution count, not the failure count, and always leads to
            // removal.
            execCount++;
            scheduler = TaskScheduler.currentInstance();
            if(scheduler != null) scheduler.handleOutcome(this, TaskScheduler.ABORTED);
        }catch(Exception e){
            failCount++;
            Log2.logError(this.getClass(), e);
            scheduler = TaskScheduler.currentInstance();
            if(scheduler != null){
                // Without a reload timeout the failed task is removed; otherwise the scheduler
                // retries it or leaves a periodic task running.
                if(this.getReloadable() == 0L){
                    scheduler.handleOutcome(this, TaskScheduler.ABORTED);
                }else{
                    scheduler.handleOutcome(this, TaskScheduler.RETRY);
                }
            }
        }
    }
    
    /**
     * Derived classes must implement this method. It is called only
     * when the task is executed.
     *
     */
    public abstract void execute() throws Exception;

	/**
	 * Returns the id of the task
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the id of the task. This property is used to handle resuming of the
     * task on system restart.
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the name of the task. Optional.
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the task. Optional.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 *	Returns the scheduled time of the task. See note for setScheduleTime.
	 * @return
	 */
	public long getScheduleTime() {
		return scheduleTime;
	}

	/**
	 *	Sets the scheduled time of the task. The time is specified in 
     *  milliseconds relative to midnight, January 1, 1970 UTC.
     *  For more information see Timer.schedule().
     *  If time is earlier than current time, a one time task
     *  will be executed as soon as possible.
     *  If you specify 0 it will run the task immediatelly.
	 * @param scheduleTime
	 */
	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	/**
 	 * Returns the period between executions, in milliseconds.
     * A task will run repeatedly, relative to it's scheduleTime, only 
     * if period > 0. Otherwise, a task runs only once.
	 *
	 * @return
	 */
	public long getPeriod() {
		return period;
	}

	/**
	 * Sets the period between executions, in milliseconds.
     * A period of 0 makes the task run only once.
     *
	 * @param period
	 */
	public void setPeriod(long period) {
		this.period = period;
	}

	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * Determines whether a task should be persistent across the system
     * restarts. Tasks of this type should have a public no-parameter
     * constructor, otherwise NotPersistableException is thrown.
	 * @param persistent
	 */
	public void setPersistent(boolean persistent)
        throws NotPersistableException
    {
        if(persistent){
            // getConstructors lists only public constructors, so a non-public no-argument
            // constructor does not qualify.
            Constructor[] cs = this.getClass().getConstructors();
            
            int i = 0;
            for(;i < cs.length; i++){
                // Check for no-parameters constructor
                if(cs[i].getParameterTypes().length == 0){
                    break;
                }
            }
        
            // If no-parameters constructor is not found
            if(i == cs.length){
                throw new NotPersistableException();
            }
        }
        
		// When the exception is thrown, the flag keeps its previous value.
		this.persistent = persistent;
	}
	
    /**
     * Returns the configuration by means of which the task can be recreated
     * once being persisted.
     * @return
     */
    public abstract Map getConfiguration();
    
    /**
     * Set the configuration of the task. This information is used in order
     * to restore persistent tasks across the system restarts.
     * The map passed is ensured by the implementations of the task to
     * have all the information necessary to restore the task in proper state.
     * @param configuration
     */
    public abstract void setConfiguration(Map configuration);
    
	/**
	 * Sets the delay, in milliseconds, after which the task will execute
     * the first time, relative to current clock. 
     * By calling this method the schedule time changes to the current
     * time plus delay. Negative delays are treated as 0.
     * 
	 * @param delay
	 */		
	public void setDelay(long delay){
        // Clamped so that a negative delay never places the schedule time in the past.
        if(delay < 0L){
            delay = 0L;
        }
		this.scheduleTime = System.currentTimeMillis() + delay;
	}

    /**
     * Returns delay in millisecond from now untill the next execution of this task.
     * Tasks not related to scheduling time (scheduleTime == 0) will always
     * return zero, one time tasks whose schedule time has passed return zero too.
     * @return
     */
	public long getDelay(){
		long delay, now;
		long scheduleTime = getScheduleTime();	

		// A schedule time of 0 is checked before the clock is read and always yields 0.
		if(scheduleTime == 0) return 0L;
		
		now = System.currentTimeMillis();

		// A one-time task whose time has passed gets 0, never a negative delay.
		if(getPeriod() == 0){
			delay = scheduleTime - now;
			delay = (delay < 0)? 0L : delay;
		}else{
			// For example, schedule time 1000, period 300 and now 1700 give (700/300)+1 = 3
			// periods, so the next run is at 1900 and the delay is 200. If now is exactly 1600,
			// the result is 1900 and the delay is 300, so a boundary equal to now is skipped.
			if(now <= scheduleTime){
				delay = scheduleTime - now;
			}else{
				// Next execution time is the last scheduled time
				// plus the number of time periods multiplied by period.
				delay = (scheduleTime + 
						 ((((now - scheduleTime)/getPeriod()) + 1L) * getPeriod())) - 
						 now;
			}
		}
		return delay;
	}

    public long getExecCount() {
        return execCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setExecCount(long execCount) {
        this.execCount = execCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getReloadable() {
        return reloadable;
    }

    /**
     * Specifies timeout in milliseconds after which a one time task
     * that threw an exception is executed again. If zero, a task that
     * throws an exception is aborted.
     *
     * @param reloadable Milliseconds to retry.
     */
    public void setReloadable(long reloadable) {
        this.reloadable = reloadable;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    /**
     * Sets whether this periodic task is executed with fixed delay (true)
     * or at fixed rate (false). This property affects periodic tasks only.
     * This is set to false by default.
     * @param synchronous
     */
    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }
}
