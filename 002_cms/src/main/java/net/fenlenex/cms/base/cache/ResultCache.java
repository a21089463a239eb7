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
	 * Keys of the last listVisitors call. All three start at 0.
	 */
	private long cachedSiteId;
	private long cachedId;
	private long cachedLocaleId;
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

	public void deleteStatisticsRecord(long siteId, long id, long localeId)
			throws DatabaseException {
		delegate.deleteStatisticsRecord(siteId, id, localeId);
	}

	public void setStatisticsText(long id, String label, long value)
			throws DatabaseException {
		delegate.setStatisticsText(id, label, value);
	}

	public long addStatisticsEntry(VisitorInfo userAdd, long siteID)
			throws DatabaseException {
		return delegate.addStatisticsEntry(userAdd, siteID);
	}

	public void clearStatistics(long siteID, long expiryDate)
			throws DatabaseException {
		delegate.clearStatistics(siteID, expiryDate);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#listVisitors(long, long, long)
	 */
	public
	VisitorInfo[] listStatisticsEntries(long siteID, long type, long localeId)
			throws DatabaseException {
		// Any change of site, type or locale, or a flushed result, replaces the single entry.
		// Alternating between two keys calls the delegate every time.
		VisitorInfo[] results = cachedResults;
		if (siteID != this.cachedSiteId || type != this.cachedId
				|| localeId != this.cachedLocaleId || results == null) {
			results = delegate.listStatisticsEntries(siteID, type, localeId);
			cachedResults = results;
			this.cachedSiteId = siteID;
			this.cachedId = type;
			this.cachedLocaleId = localeId;
		}
		return results;
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#countVisitors(java.lang.String, long)
	 */
	public
	int countStatistics(String columns, long filter) throws DatabaseException {
		return delegate.countStatistics(columns, filter);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#getStatistics(long, long, long, boolean)
	 */
	public
	ArrayList listStatisticsByLocale(long arg0, long arg1, long arg2, boolean arg3) throws DatabaseException {
		return delegate.listStatisticsByLocale(arg0, arg1, arg2, arg3);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#getStatisticsCount(long, long, long, boolean)
	 */
	public
	long countStatisticsPaths(long arg0, long arg1, long arg2, boolean arg3) throws DatabaseException {
		return delegate.countStatisticsPaths(arg0, arg1, arg2, arg3);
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
					// Once the result is null, the next listVisitors call reloads it from the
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
