package net.fenlenex.cms.logic.scheduler;

import java.util.Timer;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Singleton scheduler of SchedulerTask instances. All tasks share one
 * timer, so the run method of each and every task should return within
 * reasonable period of time, otherwice it's queing will be held.
 *
 */
public class TaskScheduler {
	/**
	 * Guarded by the class lock in getInstance, currentInstance and shutdown.
	 */
	private static TaskScheduler instance = null;
	
    private Timer timer;
    
    /**
     * Constructor precreates timer 
     */
    private TaskScheduler(){
        // A Timer runs all tasks one after another on a single background thread.
        this.timer = new Timer();
    }

    /**
     * Call for obtaining instance is synchronised!
     * @return
     */
    public synchronized static TaskScheduler getInstance(){
		if(instance == null){
			instance = new TaskScheduler();
        }
        return instance;
    }
    
    /**
     * Returns the instance which was just used.
     * @return null if no instance is active.
     */
    public synchronized static TaskScheduler currentInstance(){
        return instance;
    }

    /**
     * Cancels the timer and drops the instance. This is synchronised!
     */
    public synchronized static void shutdown(){
        if(instance != null){
            // Cancelling discards every task still queued. A later getInstance builds a new timer
            // without them.
            instance.timer.cancel();
            instance.timer = null;
            instance = null;
        }
    }
    
    /**
     * Schedule the given task for execution. This is synchronised!
     *
     * @param task
     */
    public synchronized void schedule(SchedulerTask task){
        if(task == null) return;
        
        // Persisted before scheduling. A failed save is only logged and the task is still
        // scheduled.
        if(task.isPersistent()){
            this.saveTask(task);
        }
        
        // Synchronous means fixed delay and otherwise fixed rate. The first delay is counted from
        // now, so a periodic task starts at its next period boundary after the schedule time.
        if(task.getPeriod() != 0){
            if(task.isSynchronous())
                timer.schedule(task,        // Task itself
                        task.getDelay(),    // Delay in milliseconds before task is to be executed.
                        task.getPeriod());  // The time in milliseconds between successive task executions.
            else
                timer.scheduleAtFixedRate(task,   // task
                        task.getDelay(),    // Delay in milliseconds before task is to be executed.
                        task.getPeriod()    // The time in milliseconds between successive task executions.
                    );
        }else{
            timer.schedule(task /* task itself */, task.getDelay() /* delay */);
        }
    }

    /**
     * Saves task in database. Return value
     * is true if succeeds, or false otherwice.
     * @param task
     */
    private boolean saveTask(SchedulerTask task){
        boolean saved = false;
        try{
            Engine.getInstance().saveTask(task);
            saved = true;
        }catch(DatabaseException e){Log2.logError(this.getClass(), e);}
        return saved;
    }

    /**
     * Removes task form the database.
     * @param task
     */
    private void removeTask(SchedulerTask task){
        try{
            Engine.getInstance().deleteTask(task.getId());
        }catch(DatabaseException e){Log2.logError(this.getClass(), e);}
    }

    /**
     * Outcome codes passed to handleOutcome.
     */
    public final static int EXECUTED = 0;
    public final static int ABORTED = 1;
    public final static int RETRY = 2;
    public final static int RESUME = 3;
    
    /**
     * Called from the timer thread through the task's run, under the same lock as schedule.
     */
    protected synchronized void handleOutcome(SchedulerTask task, int outcome){       
        switch(outcome){
            case EXECUTED:{
                // If schedule once remove it
                if(task.getPeriod() == 0){
                    // Cancelling and deleting together keep the timer and the database in step.
                    task.cancel(); // from timer
                    this.removeTask(task); // from database
                }
                break;
            }
            case ABORTED:{
                task.cancel();
                this.removeTask(task);
                break;
            }
            case RETRY:{
                // One shot task is scheduled again after the reload timeout
                if(task.getPeriod() == 0){
                    task.cancel();
                    // Encapsulate task because a cancelled timer task
                    // can not be scheduled again.
                    SchedulerTask s = new ReloadingTask(task);
                    // The delay counts from now, so the retry comes the reload timeout after the
                    // failure.
                    s.setDelay(task.getReloadable());
                    // The wrapper reports the wrapped task's id and flags, so a persistent task is
                    // saved again under the same id.
                    this.schedule(s);
                }
                // If task is cyclic it will run again after specified period,
                // and every execution after it will repeat at same time depending
                // if it is set as synchronous or not.
                break;
            }
            case RESUME:{
                // A resumed task with no reload timeout is cancelled and deleted instead of being
                // rescheduled.
                if(task.getReloadable() == 0){
                    task.cancel();
                    this.removeTask(task);
                    break;
                }else if(task.getPeriod() == 0){
                    // A one time task is scheduled again.
                    this.schedule(task);
                }
                // If task has a period, it will run automatically by
                // the timer.
                break;
            }
        }
    }
}
