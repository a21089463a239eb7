/*
 * Computes a set of visitor statistics for one site between two timestamps and keeps the results
 * in fields that the getters return. run, executed on this thread, creates one VisitorStatistics
 * and hands it to two worker threads, which fill the browser and host arrays through their
 * reference to this object, while this thread runs the remaining queries itself. It then joins
 * both workers, so the getters return complete results only once run has finished. Each stage
 * calls setProgress on the action, and a failure outside the workers is logged and flagged with
 * setException.
 */
package net.fenlenex.cms.visitor;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.actions.ExtendstatisticAction;
import net.fenlenex.cms.view.beans.StatisticsVisitorsBean;

/**
 * Gathers visitor statistics, partly in worker threads.
 */
public class StatisticsThread extends Thread {

	private int count = 0;
	private String[] searchTerms;
	private StatisticsVisitorsBean[] newVisitors;
	private StatisticsVisitorsBean[] returningVisitors;
	private StatisticsVisitorsBean[] lastVisitors;
	private StatisticsVisitorsBean[] hourlyVisitors;
	private StatisticsVisitorsBean[] countryVisitors;
	private StatisticsVisitorsBean[] browserVisitors;
	private HitCounter referrers;
	private HitCounter keywords;
	private HitCounter systems;
	private long siteId;
	private ExtendstatisticAction action;
	private long startTime;
	private long endTime;

	/**
	 * Constructor.
	 */
	public StatisticsThread(ExtendstatisticAction action,
			long startTime, long endTime, long siteId) {
		this.siteId = siteId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.action = action;
	}
    
    private ArrayList pending = new ArrayList(0);
    
    /**
     * On success, progress is reported eight times: three times here before the joins, once by the
     * browser worker, three times by the visitor worker and once after both joins. The order in
     * which these calls arrive depends on thread scheduling.
     */
    public void run() {
    	long length = 0;
        try { 
            VisitorStatistics stats = new VisitorStatistics();
            hourlyVisitors = stats.getTopHosts(startTime, endTime, siteId);
            Thread browserTracker = new BrowserStatsWorker(this, stats);
            // NORM_PRIORITY is 5, so both workers run at priority 3, below the default priority of
            // this thread.
            browserTracker.setPriority(Thread.NORM_PRIORITY - 2);
            browserTracker.start();
            Thread visitorTracker = new VisitorStatsWorker(this, stats);
            visitorTracker.setPriority(Thread.NORM_PRIORITY - 2);
            visitorTracker.start();
            referrers = stats.getSingleHitSessions(startTime, endTime, siteId);
            action.setProgress();
            searchTerms = stats.getSessionDurations(startTime, endTime, siteId);
            keywords = stats.getDurationBuckets(startTime, endTime, siteId);
            action.setProgress();
            systems = stats.getReferrerCount(startTime, endTime, siteId);
            countryVisitors = stats.getLanguageStats(siteId, startTime, endTime, false);
            action.setProgress();
            
            // The joins must come before the results are read: the worker fields are written on
            // other threads, and join makes those writes visible here. An exception thrown inside
            // a worker ends only that worker; join still returns, and that worker's fields stay
            // null without setException being called.
            try {
            	browserTracker.join();
            } catch (InterruptedException e) {
            	Log2.logError(getClass(), e);
            }
            try {
            	visitorTracker.join();
            } catch (InterruptedException e1) {
            	Log2.logError(getClass(), e1);
            }
            action.setProgress();
        } catch (Exception e) {
        	Log2.logError(this.getClass(), e);
        	action.setException(true);
        }
    }

    /**
     * Runs one query on the shared VisitorStatistics and stores its result directly in the outer
     * object's browserVisitors field.
     */
    private static class BrowserStatsWorker extends Thread {
    	VisitorStatistics statsQuery = null;
    	private final StatisticsThread outer;
    	
    	public BrowserStatsWorker(StatisticsThread st, VisitorStatistics instance) {
    		outer = st;
    		statsQuery = instance;
    	}
    	
    	public void run() {
    		outer.browserVisitors = statsQuery.getYearlyStats(outer.siteId, outer.startTime, outer.endTime, false);
    		outer.action.setProgress();
    	}
    }
    
    private static class VisitorStatsWorker extends Thread {
    	VisitorStatistics statsQuery = null;
    	private final StatisticsThread outer;
    	
    	public VisitorStatsWorker(StatisticsThread st, VisitorStatistics instance) {
    		outer = st;
    		statsQuery = instance;
    	}
    	
    	/**
    	 * The three host queries run one after another and differ only in the boolean flags
    	 * passed. Each result goes to its own outer field and is followed by a progress report.
    	 */
    	public void run() {
    		outer.newVisitors = statsQuery.getHostStats(outer.siteId, false, outer.startTime, outer.endTime, false);
            outer.action.setProgress();
            outer.returningVisitors = statsQuery.getHostStats(outer.siteId, true, outer.startTime, outer.endTime, false);
            outer.action.setProgress();
    		outer.lastVisitors = statsQuery.getHostStats(outer.siteId, false, outer.startTime, outer.endTime, true);
    		outer.action.setProgress();
    	}
    }
    
    /**
     * @return Returns the count.
     */
    public int getCount() {
        return count;
    } 

	/**
	 * @return Returns the keywords.
	 */
	public String[] getSearchTerms() {
		return searchTerms;
	}
	/**
	 * Returns the visitors.
	 * @param returned True for returned visitors, false otherwise
	 * @return visitors
	 */
	public StatisticsVisitorsBean[] getVisitors(boolean returned) {
		// true returns the array from the first getHostStats call (second argument false), and
		// false returns the one from the second call (second argument true).
		if (returned) {
			return newVisitors;
		}
		return returningVisitors;
	}

	/**
	 * @return Returns the hourlyVisitors.
	 */
	public StatisticsVisitorsBean[] getHourlyVisitors() {
		return hourlyVisitors;
	}

	/**
	 * @return Returns the countryVisitors.
	 */
	public StatisticsVisitorsBean[] getCountryVisitors() {
		return countryVisitors;
	}
	/**
	 * @return Returns the referrers.
	 */
	public HitCounter getReferrers() {
		return referrers;
	}
	/**
	 * @return Returns the keywords.
	 */
	public HitCounter getKeywords() {
		return keywords;
	}
	/**
	 * @return Returns the systems.
	 */
	public HitCounter getSystems() {
		return systems;
	}

	/**
	 * @return the last visitors
	 */
	public StatisticsVisitorsBean[] getLastVisitors() {
		return lastVisitors;
	}

	/**
	 * @return Returns the browserVisitors.
	 */
	public StatisticsVisitorsBean[] getBrowserVisitors() {
		return browserVisitors;
	}
	
	/**
	 * Returns paths with their hits during a given time, for visitor with
	 * specified id.
	 * @param siteId - site's id
	 * @param beginTime - moment from which to start counting rows
	 * @param endTime - moment until counting is performed
	 * @param visitorId - visitor's id
	 * @return the read paths visited, empty on database errors
	 */
	public String[] findSearchTerms(long siteId, long beginTime, long endTime, int visitorId) {
		// Starts as an empty array, so a DatabaseException yields an empty result rather than
		// null. This lookup runs its own query and does not use the fields filled by run.
		String[] result = new String[0];
		try {
			VisitorStatistics stats = new VisitorStatistics();
			result = stats.getPathAt(siteId, beginTime, endTime, visitorId);
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
		}
		return result;
	}
}
