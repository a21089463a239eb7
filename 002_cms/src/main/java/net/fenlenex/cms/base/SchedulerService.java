/*
 * Declares three task calls: schedule a SchedulerTask, cancel by long jobId and list tasks; none
 * takes a siteId.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;

public interface SchedulerService {

	public void scheduleTask(SchedulerTask jt) throws DatabaseException;

	public void cancelTask(long jobId) throws DatabaseException;

	public SchedulerTask[] listTasks() throws DatabaseException;

}
