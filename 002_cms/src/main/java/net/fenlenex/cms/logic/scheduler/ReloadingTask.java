/*
 * Lets a one-shot SchedulerTask that failed be put on the timer again: when a retry is due,
 * TaskScheduler cancels the task, wraps it in a new ReloadingTask, sets the wrapper's delay to the
 * task's reloadable timeout and schedules the wrapper. A fresh object is needed because
 * java.util.Timer rejects a TimerTask that has been cancelled. Every overridden method forwards to
 * the wrapped task, so id, counts, schedule time and configuration stay in that one task.
 */
package net.fenlenex.cms.logic.scheduler;

import java.util.Map;

/**
 * This class wraps a SchedulerTask so that it can be scheduled again
 * after a failure. All calls are delegated to the wrapped task.
 *
 */
class ReloadingTask extends SchedulerTask {
    /**
     * The wrapped task, which holds all real state; the wrapper's own inherited fields are
     * bypassed by the overridden getters and setters.
     */
    private SchedulerTask task;

    ReloadingTask(SchedulerTask task){
        this.task = task;
    }

    @Override
    public Map getConfiguration() {
        return task.getConfiguration();
    }

    @Override
    public void setConfiguration(Map configuration) {
        task.setConfiguration(configuration);
    }

    @Override
    public void execute() throws Exception {
        task.execute();
    }

    @Override
    public boolean isSynchronous() {
        return task.isSynchronous();
    }

    @Override
    public long getId() {
        return task.getId();
    }

    @Override
    public void setId(long id) {
        task.setId(id);
    }

    @Override
    public void setPersistent(boolean persistent) throws NotPersistableException {
        task.setPersistent(persistent);
    }

    @Override
    public long getScheduleTime() {
        return task.getScheduleTime();
    }

    @Override
    public String getName() {
        return task.getName();
    }

    @Override
    public long getPeriod() {
        return task.getPeriod();
    }

    @Override
    public long getFailCount() {
        return task.getFailCount();
    }

    @Override
    public void setReloadable(long reloadable) {
        task.setReloadable(reloadable);
    }

    @Override
    public long getReloadable() {
        return task.getReloadable();
    }

    @Override
    public long getExecCount() {
        return task.getExecCount();
    }

    @Override
    public void setScheduleTime(long scheduleTime) {
        task.setScheduleTime(scheduleTime);
    }

    /**
     * Runs the wrapped task's run, so the outcome reaches TaskScheduler with the wrapped task; if
     * it fails again, a new wrapper is made around that task.
     */
    @Override
    public void run() {
        task.run();
    }

    @Override
    public void setName(String name) {
        task.setName(name);
    }

    /**
     * Sets the wrapped task's schedule time to now plus the delay, which schedule then reads back
     * through getDelay.
     */
    @Override
    public void setDelay(long delay) {
        task.setDelay(delay);
    }

    @Override
    public boolean isPersistent() {
        return task.isPersistent();
    }

    @Override
    public long getDelay() {
        return task.getDelay();
    }

    @Override
    public void setPeriod(long period) {
        task.setPeriod(period);
    }

    @Override
    public void setSynchronous(boolean synchronous) {
        task.setSynchronous(synchronous);
    }
}
