package net.fenlenex.cms.logic.scheduler;

/**
 * Thrown when setPersistent method of a SchedulerTask is called with true
 * parameter and the task has no public no-parameters constructor, so it
 * can not create new instance of it's self on restart.
 *
 */
public class NotPersistableException extends Exception {
}
