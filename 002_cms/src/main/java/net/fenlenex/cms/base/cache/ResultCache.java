package net.fenlenex.cms.base.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fenlenex.cms.base.StatisticsService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;
import net.fenlenex.cms.logic.scheduler.TaskScheduler;
import net.fenlenex.cms.visitor.VisitorInfo;

/**
 * This cache is actually fairly primitive: it works for only one entry
 * but also has got the expiration time.
 */
public class ResultCache implements StatisticsService {

	private StatisticsService delegate;

	/**
	 * Keys of the last listStatisticsEntries call. All three start at 0.
	 */
	private long cachedFrom;
	private long cachedTo;
	private long cachedSiteId;
	/**
	 * Static, so all instances share it, while the keys above belong to each instance.
	 */
	private static VisitorInfo[] cachedResults;
	/**
	 * 2 * 60 * 1000 = 120000 ms, which is two minutes.
	 */
	private static final long CACHE_TTL_MS = 2 * 60 * 1000;

	public ResultCache(StatisticsService delegate) {
		this.delegate = delegate;
		SchedulerTask task = new ResultCacheFlushTask(this);
		// The first flush comes after four minutes, then every two minutes.
		task.setDelay(4 * 60 * 1000);
		task.setPeriod(CACHE_TTL_MS);
		task.setReloadable(CACHE_TTL_MS);
		TaskScheduler.getInstance().schedule(task);
	}

	public void updateStopUseTime(long id, long stopUseTime, long siteId)
			throws DatabaseException {
		delegate.updateStopUseTime(id, stopUseTime, siteId);
	}

	public void addStatisticsPath(long statID, String text, long siteId)
			throws DatabaseException {
		delegate.addStatisticsPath(statID, text, siteId);
	}

	public long addStatisticsEntry(VisitorInfo visitorInfo, long siteID)
			throws DatabaseException {
		return delegate.addStatisticsEntry(visitorInfo, siteID);
	}

	public void deleteStatisticsEntry(long id, long siteID)
			throws DatabaseException {
		delegate.deleteStatisticsEntry(id, siteID);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#listStatisticsEntries(long, long, long)
	 */
	public
	VisitorInfo[] listStatisticsEntries(long from, long to, long siteId)
			throws DatabaseException {
		// Any change of dates or site, or a flushed result, replaces the single entry.
		// Alternating between two keys calls the delegate every time.
		VisitorInfo[] results = cachedResults;
		if (from != this.cachedFrom || to != this.cachedTo
				|| siteId != this.cachedSiteId || results == null) {
			results = delegate.listStatisticsEntries(from, to, siteId);
			cachedResults = results;
			this.cachedFrom = from;
			this.cachedTo = to;
			this.cachedSiteId = siteId;
		}
		return results;
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#countHostPaths(java.lang.String, long)
	 */
	public
	int countHostPaths(String remoteHost, long siteID) throws DatabaseException {
		return delegate.countHostPaths(remoteHost, siteID);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#listRemoteHosts(long, long, long, boolean)
	 */
	public
	ArrayList listRemoteHosts(long from, long to, long siteID, boolean robots) throws DatabaseException {
		return delegate.listRemoteHosts(from, to, siteID, robots);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#getStatisticsTotal(long, long, long, boolean)
	 */
	public
	long getStatisticsTotal(long from, long to, long siteID, boolean robots) throws DatabaseException {
		return delegate.getStatisticsTotal(from, to, siteID, robots);
	}

	private static class ResultCacheFlushTask extends SchedulerTask {

		private final ResultCache cache;

		private ResultCacheFlushTask(ResultCache cache) {
			this.cache = cache;
		}

		/**
		 * Flush the cache
		 */
		public void execute() {
			if (cache.cachedResults != null) {
				synchronized (cache.cachedResults) {
					// Once the result is null, the next listStatisticsEntries call reloads it from the
					// delegate.
					cache.cachedResults = null;
				}
			}
		}

		public Map getConfiguration() {
			return new HashMap();
		}

		public void setConfiguration(Map cfg) {
		}
	}
}
