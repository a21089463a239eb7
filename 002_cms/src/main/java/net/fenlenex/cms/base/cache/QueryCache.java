package net.fenlenex.cms.base.cache;

import java.util.ArrayList;

import net.fenlenex.cms.base.StatisticsService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.visitor.VisitorInfo;

/**
 * Wraps a StatisticsService and keeps up to 100 listStatisticsEntries results. All other calls go straight
 * to the delegate.
 */
public class QueryCache implements StatisticsService {

	private StatisticsService delegate;
	/**
	 * Static, so every QueryCache instance shares these results. The list is created lazily on the
	 * first listStatisticsEntries call.
	 */
	private static ArrayList resultCache;
	private static int nextSlot = 0;

	public QueryCache(StatisticsService delegate) {
		this.delegate = delegate;
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#updateStopUseTime(long, long, long)
	 */
	public void updateStopUseTime(long id, long stopUseTime, long siteId)
			throws DatabaseException {
		// Delegate errors are logged and then rethrown to the caller. addStatisticsPath does the
		// same.
		try {
			delegate.updateStopUseTime(id, stopUseTime, siteId);
		} catch (DatabaseException dbe) {
			Log2.logError(getClass(), dbe);
			throw dbe;
		}
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#addStatisticsPath(long, java.lang.String, long)
	 */
	public void addStatisticsPath(long statID, String text, long siteId) throws DatabaseException {
		try {
			delegate.addStatisticsPath(statID, text, siteId);
		} catch (DatabaseException dbe) {
			Log2.logError(getClass(), dbe);
			throw dbe;
		}
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#addStatisticsEntry(net.fenlenex.cms.visitor.VisitorInfo, long)
	 */
	public long addStatisticsEntry(VisitorInfo visitorInfo, long siteId)
			throws DatabaseException {
		return delegate.addStatisticsEntry(visitorInfo, siteId);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#deleteStatisticsEntry(long, long)
	 */
	public void deleteStatisticsEntry(long id, long siteId) throws DatabaseException {
		delegate.deleteStatisticsEntry(id, siteId);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#listStatisticsEntries(long, long, long)
	 */
	public VisitorInfo[] listStatisticsEntries(long from, long to, long siteId)
			throws DatabaseException {
		VisitorInfo[] result = new VisitorInfo[0];
		synchronized (QueryCache.class) {
			if (resultCache == null) {
				resultCache = new ArrayList(0);
			}
			for (int i = 0; i < resultCache.size(); i++) {
				CacheEntry entry = (CacheEntry) resultCache.get(i);
				// A hit needs all three arguments to match and a non-null result. Entries holding null
				// are passed over and fetched again.
				if (entry.from == from && entry.to == to
						&& entry.siteId == siteId && entry.results != null) {
					return entry.results;
				}
			}
		}
		CacheEntry entry = new CacheEntry();
		entry.results = delegate.listStatisticsEntries(from, to, siteId);
		entry.from = from;
		entry.to = to;
		entry.siteId = siteId;
		// The list fills to 100 entries, then is overwritten as a ring. The 101st result replaces
		// slot 0 and the 102nd replaces slot 1. After slot 99 it wraps back to 0.
		synchronized (QueryCache.class) {
			if (resultCache.size() < 100) {
				resultCache.add(entry);
			} else {
				resultCache.set(nextSlot, entry);
				nextSlot++;
				if (nextSlot == 100) {
					nextSlot = 0;
				}
			}
		}
		return entry.results;
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#countHostPaths(java.lang.String, long)
	 */
	public int countHostPaths(String remoteHost, long siteId) throws DatabaseException {
		return delegate.countHostPaths(remoteHost, siteId);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#listRemoteHosts(long, long, long, boolean)
	 */
	public ArrayList listRemoteHosts(long from, long to, long siteId, boolean robots)
			throws DatabaseException {
		return delegate.listRemoteHosts(from, to, siteId, robots);
	}

	/**
	 * @see net.fenlenex.cms.base.StatisticsService#getStatisticsTotal(long, long, long, boolean)
	 */
	public long getStatisticsTotal(long from, long to, long siteId,
			boolean robots) throws DatabaseException {
		return delegate.getStatisticsTotal(from, to, siteId, robots);
	}

	public synchronized static void clearCache() {
	}

	// Inner class
	private class CacheEntry {

		private long from;
		private long to;
		private long siteId;
		private VisitorInfo[] results;
	}
}
