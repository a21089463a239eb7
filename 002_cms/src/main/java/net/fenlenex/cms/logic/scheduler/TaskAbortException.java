package net.fenlenex.cms.logic.scheduler;

/**
 * This exception is for aborting execution of SchedulerTask
 * without counting it as a failure. The task is removed.
 *
 */
public class TaskAbortException extends Exception {
}
