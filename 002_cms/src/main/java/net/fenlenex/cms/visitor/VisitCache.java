package net.fenlenex.cms.visitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;
import net.fenlenex.cms.logic.scheduler.TaskScheduler;

/**
 * Caches visits by visitor ID. Periodically old entries are removed from
 * memory.
 */
class VisitCache {

    /**
     * Keyed by visitor ID. It is static, created by the first getInstance call, and read directly
     * by the expiry task.
     */
    private static HashMap visits = null;


    private static VisitCache instance = null;

    private static final long sweepInterval = 60 * 1000;  // 1min
    /**
     * An entry with a visit id is dropped once idle longer than this; see ExpiryTask for entries
     * without one.
     */
    private static final long maxIdle = 5 * 60 * 1000;
    
    private VisitCache() {
        visits = new HashMap();
        SchedulerTask aTask = new ExpiryTask(this);
        // set start delay in milliseconds
        aTask.setDelay(2 * 60 * 1000); // 2m
        // set execution time in milliseconds
        aTask.setPeriod(sweepInterval);
        // set reload time in ms
        aTask.setReloadable(sweepInterval);
        // The first sweep runs two minutes after creation, then one runs every minute.
        TaskScheduler.getInstance().schedule(aTask);
    }

    /**
     * Get a singleton instance.
     * 
     * @return The cache instance
     */
    static synchronized VisitCache getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new VisitCache();
        return instance;
    }

    /**
     * Store all necessary information for this visit.
     * 
     * @param inVisitorId Visitor ID
     * @param inEntry Cache entry of the visit
     * @param inSiteId Id of the site
     * @throws DatabaseException
     */
    void storeVisit(final String inVisitorId, final VisitorInfoImpl inEntry, final long inSiteId)
            throws DatabaseException {
        VisitorInfoImpl aEntry = null;
        synchronized (visits) {
            // put returns the visitor's previous entry. When there was one, that visit's end time
            // and version are updated instead of storing a new visit. A new visit is stored
            // inside the lock so that its id is set before another request sees the entry; the
            // updates run outside the lock.
            aEntry = (VisitorInfoImpl) visits.put(inVisitorId, inEntry);
            if (aEntry == null) {
                // store new visit persistently
                inEntry.setVisitId(Engine.getInstance().saveVisitorInfo(inEntry, inSiteId));
            } else {
                inEntry.setVisitId(aEntry.getVisitId());
            }
        }
        Engine aEngine = Engine.getInstance();
        if (aEntry != null) {
            long aVisitId = aEntry.getVisitId();
            // update instead of new visit!
            aEngine.updateStopUseTime(aVisitId, inEntry.getEndTime(), inSiteId);
            aEngine.addStatisticsPath(aVisitId, inEntry.getLatestVersion(),
                    inSiteId);
        }
    }

    /**
     * Gets a visit from cache if there is one.
     *
     * @param inVisitorId Visitor ID
     * @return Cache entry or null if not available
     */
    VisitorInfoImpl getVisit(final String inVisitorId) {
        VisitorInfoImpl aEntry = null;
        synchronized (visits) {
            aEntry = (VisitorInfoImpl) visits.get(inVisitorId);
        }
        return aEntry;
    }

    /**
     * Checks if there is a visit in the cache.
     *
     * @param inVisitorId Visitor ID
     * @return True if visit is in cache
     */
    boolean hasVisit(String inVisitorId) {
        boolean aResult;
        synchronized (visits) {
            // The map is keyed by visitor ID, so the argument is looked up as one.
            aResult = visits.containsKey(inVisitorId);
        }
        return aResult;
    }

    /**
     * Returns the amount of visits in the cache.
     *
     * @return The amount of cached visits
     */
    int size() {
        int aSiz = 0;
        synchronized (visits) {
            aSiz = visits.size();
        }
        return aSiz;
    }

    /**
     * Removes old entries so that memory will not grow endlessly.
     *
     */
    private static class ExpiryTask extends SchedulerTask {

        private final long maxAge;
        private final VisitCache cache;

        private ExpiryTask(VisitCache inCache) {
            this.cache = inCache;
            this.maxAge = maxIdle * 2;
        }

        public void execute() {
            if (visits != null) {
                synchronized (visits) {
                    Iterator aIt = visits.entrySet().iterator();
                    while (aIt.hasNext()) {
                        Map.Entry aEntry = (Map.Entry) aIt.next();
                        VisitorInfoImpl aVisit = (VisitorInfoImpl) aEntry.getValue();
                        long aIdle = System.currentTimeMillis() - aVisit.getEndTime();
                        // Idle time counts from the entry's end time. An entry with a positive
                        // visit id goes after 5 minutes idle, while one without goes only after
                        // maxAge, 10 minutes. At 6 minutes idle, id 42 is removed and id 0 is
                        // kept.
                        if (aIdle > maxIdle && (aVisit.getVisitId()>0 || aIdle > maxAge)) {
                            // Removing through the iterator drops the entry during the walk
                            // without a ConcurrentModificationException.
                            aIt.remove();
                        }
                    }
                }
            }
        }

        public Map getConfiguration() {
            return new HashMap();
        }

        public void setConfiguration(Map inOptions) {
        }

    }

}
