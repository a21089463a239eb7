package net.fenlenex.cms.visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.view.beans.StatisticsVisitorsBean;

/**
 * Builds visit statistics for one site and time range from the records the Engine returns. Every
 * public method fetches the records again, and nothing is kept between calls. Except in
 * getLanguageStats, getYearlyStats and getHostStats, callers pass the start time, the end time (and
 * a flag), then the site id, whatever the parameter names say, and the records are fetched in that
 * order.
 */
public class VisitorStatistics {

    // maximum amount of host statistics returned without all hosts requested
    private static final int VISITS_LIMIT = 20;

    private Engine store = Engine.getInstance();

    public VisitorStatistics() {
    }

    /**
     * Get all accessed pages.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inIncludeQuery Include the query in the string if true, otherwise
     * don't.
     * @param inEndTime Statistics end time
     * @return String array of the page file names, where the query is appended
     * to the end if the query is included.
     * @throws DatabaseException
     */
    public HitCounter getPageUrls(final long inSiteId, final long inStartTime,
            final boolean inIncludeQuery, final long inEndTime)
            throws DatabaseException {
        // The total is the number of visit records, and each record adds exactly one entry.
        HitCounter aList = new HitCounter();
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        for (int i = 0; i < aRecords.length; i++) {
            String aString = aRecords[i].getBrowser();
            if (inIncludeQuery) {
                // The query follows the page after one space, so page "/a.html" with query "x=1"
                // becomes "/a.html x=1". The joined string is what gets sanitized.
                aString = aString + " " + aRecords[i].getVersion(); // add space separator
            }
            aList.recordHit(NameSanitizer.sanitize(aString));
        }
        aList.setTotal(aRecords.length);
        return aList;
    }

    /**
     * Get titles of visited pages.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return String array of page titles
     * @throws DatabaseException
     */
    public HitCounter getPageTitles(final long inSiteId, final long inStartTime,
            final long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        for (int i = 0; i < aRecords.length; i++) {
            aList.recordHit(NameSanitizer.sanitize(aRecords[i].getOsName()));
        } // end for
        aList.setTotal(aRecords.length);
        return aList;
    }

    /**
     * Get all languages of the visitors.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return List of languages
     * @throws DatabaseException
     */
    public HitCounter getVisitedPaths(final long inSiteId,
            final long inStartTime, final long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        Iterator<String> aPathIterator = null;
        for (int i = 0; i < aRecords.length; i++) {
            // A visit can carry several languages, and every one is added. The total therefore
            // counts languages, not visits: three visits with two languages each give 6.
            aPathIterator = aRecords[i].getProperties().iterator();
            while (aPathIterator.hasNext()) {
                aTotal++;
                aList.recordHit(NameSanitizer.sanitize(aPathIterator.next()));
            } // end while
        } // end for
        aList.setTotal(aTotal);
        return aList;
    }

    /**
     * Get all requested page urls.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return String array of requested file names
     * @throws DatabaseException
     */
    public HitCounter getRequestedPaths(final long inSiteId,
            final long inStartTime, final long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        Iterator<String> aPathIterator = null;
        for (int i = 0; i < aRecords.length; i++) {
            // Every path of every visit is added, so the total can exceed the number of visits. A
            // visit that loaded the same page twice adds two entries.
            aPathIterator = aRecords[i].getVersions().iterator();
            while (aPathIterator.hasNext()) {
                aTotal++;
                aList.recordHit(NameSanitizer.sanitize(aPathIterator.next()));
            } // end while
        } // end for
        aList.setTotal(aTotal);
        return aList;
    }

    /**
     * Get all host names.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return Array of host names
     * @throws DatabaseException
     */
    public HitCounter getHostNames(final long inSiteId, final long inStartTime,
            final long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        for (int i = 0; i < aRecords.length; i++) {
            aList.recordHit(NameSanitizer.sanitize(aRecords[i].getPlatform()));
        } // end for
        aList.setTotal(aRecords.length);
        return aList;
    }

    /**
     * Get all search terms.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return Array of search terms from the records
     * @throws DatabaseException
     */
    public HitCounter getSearchTerms(final long inSiteId,
            final long inStartTime, final long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        Iterator<String> aPathIterator = null;
        for (int i = 0; i < aRecords.length; i++) {
            // Each search term adds one entry and one to the total. Visits without terms add
            // nothing.
            aPathIterator = aRecords[i].getLanguages().iterator();
            while (aPathIterator.hasNext()) {
                aTotal++;
                aList.recordHit(NameSanitizer.sanitize(aPathIterator.next()));
            } // end while
        } // end for
        aList.setTotal(aTotal);
        return aList;
    }

    /**
     * Gets the most common path at each position of the visits' paths. A path
     * is only added when its count differs from the previously added one.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return Array with path data
     * @throws DatabaseException
     */
    public StatisticsVisitorsBean[] getTopHosts(final long inSiteId,
            final long inStartTime, final long inEndTime)
            throws DatabaseException {
        ArrayList aHostList = new ArrayList(0);
        StatisticsVisitorsBean aTopBean = null;
        StatisticsVisitorsBean[] aTopArray = new StatisticsVisitorsBean[0];
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        // One String array per visit, in record order, holding that visit's paths by position.
        ArrayList aPathTable = new ArrayList(aRecords.length);
        // add all paths to table
        for (int i = 0; i < aRecords.length; i++) {
            aPathTable.add(
                    (String[]) aRecords[i].getVersions().toArray(new String[0]));
        } // end for
        // find the highest amount of paths of a visit
        int aHighestLength = 0;
        for (int i = 0; i < aPathTable.size(); i++) {
            // check if visit has higher amount of paths
            if (((String[]) aPathTable.get(i)).length > aHighestLength) {
                aHighestLength = ((String[]) aPathTable.get(i)).length;
            } // end if
        } // end for
        int topHitCount = -1;
        // Walks the path positions from 0 to the longest visit's length. At each position it picks
        // the path shared by the most other visits that reach that position. Visits shorter than
        // the position are ignored there.
        for (int i = 0; i < aHighestLength; i++) {
            /*
             * Find the most common path in the array of all paths of all hosts.
             */

            int aMaxCount = 0;
            String aMostCommonPath = "";
            for (int ii = 0; ii < aPathTable.size(); ii++) {
                int aMaxCounter = 0;
                if (((String[]) aPathTable.get(ii)).length > i) {
                    String aComparedPath = ((String[]) aPathTable.get(ii))[i];
                    // compare with all others
                    for (int iii = 0; iii < aPathTable.size(); iii++) {
                        // check if compared path has path item
                        if (((String[]) aPathTable.get(iii)).length > i
                                && ii != iii) {
                            if (aComparedPath.equals(
                                    ((String[]) aPathTable.get(iii))[i])) {
                                aMaxCounter++;
                            } // end if
                        } // end if
                    } // end for
                    /*
                     * If the count of the path is higher than the current
                     * highest count then set new.
                     */

                    if (aMaxCounter > 0 && aMaxCounter >= aMaxCount) {
                        aMaxCount = aMaxCounter + 1;
                        aMostCommonPath = aComparedPath;
                    } // end if
                } // end if
            } // end for
            // The scan ends at the first position where no two visits share a path, even if later
            // positions would.
            if (aMostCommonPath.equals("")) {
                break; // no common path at this position
            } // end if
            aTopBean = new StatisticsVisitorsBean();
            aTopBean.setHost(aMostCommonPath);
            aTopBean.setCountVisits(Integer.toString(aMaxCount));
            // The first path found is always added. After that a path is added only when its count
            // differs from the last added one, so consecutive positions with equal counts yield
            // one bean.
            if (topHitCount == -1) {
                aHostList.add(aTopBean);
                topHitCount = aMaxCount;
            } else {
                /*
                 * If the current hit count differs from the previous one
                 * then the path will be added to the list.
                 */

                if (aMaxCount != topHitCount) {
                    aHostList.add(aTopBean);
                    topHitCount = aMaxCount;
                } // end if
            } // end if else
        } // end for
        return (StatisticsVisitorsBean[]) aHostList.toArray(
                new StatisticsVisitorsBean[0]);
    }

    /**
     * Reduces a string array to its most common element.
     *
     * @param inStringArr Array of strings
     * @return Most common path
     */
    private String findMostCommon(String[] inStringArr) {
        String aCommonPath = "";
        HashMap aHash = new HashMap();
        for (int i = 0; i < inStringArr.length; i++) {
            if (aHash.containsKey(inStringArr[i])) {
                aHash.put(inStringArr[i],
                        incrementCount(inStringArr[i], aHash));
            } else {
                aHash.put(inStringArr[i], new Long(1)); // add with count
            } // end if
        } // end for
        long aHighestCount = -1;
        Iterator aIt = aHash.keySet().iterator();
        while (aIt.hasNext()) {
            String aKey = (String) aIt.next();
            long aCount = -1;
            aCount = ((Long) aHash.get(aKey)).longValue();
            if (aCount > aHighestCount) {
                aHighestCount = aCount;
                aCommonPath = aKey;
            } // end if
        } // end while
        return aCommonPath;
    }

    /**
     * Increment count by one.
     *
     * @param inKey Key of the count
     * @param inHash Map of counts
     * @return Incremented count
     */
    private Long incrementCount(String inKey, HashMap inHash) {
        Long aLong = (Long) inHash.get(inKey);
        return new Long(aLong.longValue() + 1);
    }

    /**
     * Get the first page of every session with visited pages.
     *
     * @param inSiteId Id of site
     * @param inStartTime Start of period
     * @param inEndTime End of period
     * @return List with the first pages of the sessions
     * @throws DatabaseException
     */
    public HitCounter getSingleHitSessions(long inSiteId, long inStartTime,
            long inEndTime) throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        ArrayList aPathArrayList = null;
        for (int i = 0; i < aRecords.length; i++) {
            aPathArrayList = aRecords[i].getVersions();
            // Visits without any path are left out of both the list and the total. For the others,
            // the first path is their entry page.
            if (!aPathArrayList.isEmpty()) {
                aTotal++;
                aList.recordHit(
                        NameSanitizer.sanitize((String) aPathArrayList.get(0)));
            } // end if
        } // end for
        aList.setTotal(aTotal);
        return aList;
    }

    public HitCounter getReferrerCount(long inSiteId, long inStartTime,
            long inEndTime) throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        for (int i = 0; i < aRecords.length; i++) {
            String aReferrer = aRecords[i].getUserAgent();
            // Only visits with a non-empty referrer are listed and counted, so the total can be
            // below the record count.
            if (!aReferrer.equals("")) {
                aList.recordHit(NameSanitizer.sanitize(aReferrer));
                aTotal++;
            } // end if
        } // end for
        aList.setTotal(aTotal);
        return aList;
    }

    public HitCounter getDurationBuckets(long inSiteId, long inStartTime,
            long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        VisitorInfo aRec = null;
        long aDuration = 0;
        for (int i = 0; i < aRecords.length; i++) {
            aRec = aRecords[i];
            if (!aRec.getCountry().equals("")) {
                // skip identified visitors
                continue;
            } // end if
            // The total counts only visits with an empty user, not all records.
            aTotal++;
            // Times are in milliseconds, and the ranges below are contiguous, so each visit lands
            // in exactly one bucket. A visit from 10000 to 55000 lasts 45000 ms and goes to
            // "30s-2m". A negative duration falls into "0s-30s".
            aDuration = aRec.getEndTime() - aRec.getStartTime();
            if (aDuration < 30000) // 0s-30s
            {
                aList.recordHit("0s-30s");
            } // end if
            if (aDuration >= 30000 && aDuration < 120000) // 30s-2m
            {
                aList.recordHit("30s-2m");
            } // end if
            if (aDuration >= 120000 && aDuration < 300000) // 2m-5m
            {
                aList.recordHit("2m-5m");
            } // end if
            if (aDuration >= 300000 && aDuration < 900000) // 5m-15m
            {
                aList.recordHit("5m-15m");
            } // end if
            if (aDuration >= 900000 && aDuration < 1800000) // 15m-30m
            {
                aList.recordHit("15m-30m");
            } // end if
            if (aDuration >= 1800000 && aDuration < 3600000) // 30m-1h
            {
                aList.recordHit("30m-1h");
            } // end if
            if (aDuration >= 3600000) // 1h+
            {
                aList.recordHit("1h+");
            } // end if
        }
        aList.setTotal(aTotal);
        return aList;
    }

    /**
     * Get duration times of visits.<br>
     * The duration is the end time of the session minus its start time. The
     * returned are triplets of Strings each containing host, start-time and
     * duration respectively in milliseconds.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return triplets of host,long,long
     * @throws DatabaseException
     */
    public String[] getSessionDurations(long inSiteId, long inStartTime,
            long inEndTime)
            throws DatabaseException {
        ArrayList aList = new ArrayList(0);
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        VisitorInfo aRec = null;
        for (int i = 0; i < aRecords.length; i++) {
            aRec = aRecords[i];
            if (!aRec.getCountry().equals("")) {
                // skip identified visitors
                continue;
            } // end if
            // Three entries per anonymous visit: host, start time, and duration in ms. Host "h"
            // from 1000 to 61000 gives "h", "1000", "60000", so the array length is always a
            // multiple of three.
            aList.add(NameSanitizer.sanitize(aRec.getPlatform()));
            aList.add(Long.toString(aRec.getStartTime()));
            aList.add(
                    Long.toString(aRec.getEndTime() - aRec.getStartTime()));

        } // end for
        return (String[]) aList.toArray(new String[0]);
    }

    public String[] getPathAt(long inSiteId, long inStartTime, long inEndTime,
            int inIndex) throws DatabaseException {
        ArrayList aList = new ArrayList(0);
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        // inIndex counts the anonymous visits as getSessionDurations lists them. When it is out
        // of range or the record has no paths, an empty array is returned.
        VisitorInfo aRec = null;
        for (int i = 0, n = -1; i < aRecords.length && aRec == null; i++) {
            if (aRecords[i].getCountry().equals("") && ++n == inIndex) {
                aRec = aRecords[i];
            } // end if
        } // end for
        if (aRec != null && aRec.getVersions() != null) {
            // toArray below builds a new array, so callers never get the record's own list.
            aList = aRec.getVersions();
        } // end if
        return (String[]) aList.toArray(new String[0]);
    }

    public HitCounter getDirectories(long inSiteId, long inStartTime,
            long inEndTime)
            throws DatabaseException {
        HitCounter aList = new HitCounter();
        int aTotal = 0;
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        VisitorInfo aRec = null;
        Iterator<String> aPathIterator = null;
        for (int i = 0; i < aRecords.length; i++) {
            aRec = aRecords[i];
            aPathIterator = aRec.getVersions().iterator();
            while (aPathIterator.hasNext()) {
                String aPath = aPathIterator.next();
                // The directory is everything before the last slash: "/a/b.html" gives "/a",
                // "/index.html" gives "/", and "x/y" gives "x". A path without a slash is skipped
                // and not counted.
                int aPos = aPath.lastIndexOf('/');
                if (aPos == -1) {
                    continue;
                } // end if
                aTotal++;
                if (aPos != 0) {
                    aList.recordHit(
                            NameSanitizer.sanitize(aPath.substring(0, aPos)));
                } else {
                    aList.recordHit("/"); // root path
                } // end else
            } // end while
        } // end for
        aList.setTotal(aTotal);
        return aList;
    }

    /**
     * Get the average visiting duration in milliseconds.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inUseLoad If true the average time per page of this site is added
     * to the duration of every visit.
     * @param inEndTime Statistics end time
     * @return Duration in ms
     * @throws DatabaseException
     */
    public long getAverageDuration(long inSiteId, long inStartTime,
            boolean inUseLoad, long inEndTime)
            throws DatabaseException {
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        long aPageLoadTime = 0;
        if (inUseLoad) {
            // This fetches the records a second time. The per-page average is added once to every
            // visit, whatever its page count.
            aPageLoadTime = this.getAverageTimePerPage(inSiteId, inStartTime,
                    inEndTime);
        } // end if
        long aDurationTotal = 0;
        double aAverageDuration = 0;
        // With no records the result is 0. Otherwise the mean is rounded to the nearest
        // millisecond: visits of 10000 and 20001 ms without load average 15000.5, returned as
        // 15001.
        if (aRecords.length > 0) {
            for (int i = 0; i < aRecords.length; i++) {
                VisitorInfo aRec = aRecords[i];
                aDurationTotal += aRec.getEndTime() - aRec.getStartTime()
                        + aPageLoadTime;
            } // end for
            aAverageDuration = (double) aDurationTotal / aRecords.length;
        } // end if
        return Math.round(aAverageDuration);
    }

    public long getAverageTimePerPage(long inSiteId, long inStartTime,
            long inEndTime) throws DatabaseException {
        VisitorInfo[] aRecords =
                store.getVisitorInfos(inSiteId, inStartTime, inEndTime);
        double aAverageTime = 0;
        if (aRecords.length > 0) {
            for (int i = 0; i < aRecords.length; i++) {
                VisitorInfo aRec = aRecords[i];
                try {
                    // Visits without pages add nothing to the sum but still count in the divisor.
                    // A 60000 ms visit with 3 pages plus a visit with none gives 20000 / 2 =
                    // 10000.
                    if (aRec.getVersions().size() == 0) {
                        continue; // no pages in this visit
                    } // end if
                    aAverageTime += (double) (aRec.getEndTime() - aRec.getStartTime()) / (double) aRec.getVersions().size();
                } catch (ArithmeticException e) {
                    Log2.logError(getClass(), e);
                } // end try
            } // end for
            aAverageTime /= aRecords.length;
        } // end if
        return Math.round(aAverageTime);
    }

    /**
     * Get statistics of languages as returned by HTTP header.
     *
     * @param inSiteId Id of site
     * @return Statistics per language
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     */
    public StatisticsVisitorsBean[] getLanguageStats(final long inSiteId,
            final long inStartTime, final long inEndTime, boolean inUseHost) {
        ArrayList aList = new ArrayList(0);
        StatisticsVisitorsBean[] aLangArrayDummy =
                new StatisticsVisitorsBean[0];
        StatisticsVisitorsBean[] aResultBeansDummy =
                new StatisticsVisitorsBean[0];
        // Uses the stats of all anonymous hosts, without VISITS_LIMIT. A host is kept there only
        // after at least one record matched, so its hit, visit and page counts are all set to
        // numbers and parse below.
        StatisticsVisitorsBean[] aVisitsBeans =
                this.getHostStats(inSiteId, true, inStartTime, inEndTime, false);
        StatisticsVisitorsBean[] aCopyBeans =
                new StatisticsVisitorsBean[aVisitsBeans.length];
        // Absorbed duplicates get their language blanked during the merge. That happens on the
        // getClone results, not on the array from getHostStats.
        for (int i = 0; i < aVisitsBeans.length; i++) {
            aCopyBeans[i] = aVisitsBeans[i].getClone();
        } // end for

        // combine and sum equal languages into one
        for (int i = 0; i < aCopyBeans.length; i++) {
            if (!aCopyBeans[i].getLanguage().equals("")) {
                int aTotalHits = Integer.parseInt(aCopyBeans[i].getCountHits());
                int aTotalVisits =
                        Integer.parseInt(aCopyBeans[i].getCountVisits());
                int aTotalPages =
                        Integer.parseInt(aCopyBeans[i].getCountVisitsPage());
                String aLanguage = aCopyBeans[i].getLanguage();
                for (int ii = i + 1; ii < aCopyBeans.length; ii++) {
                    if (i != ii && !aCopyBeans[ii].getLanguage().equals("")) {
                        if (aCopyBeans[i].getLanguage().equals(
                                aCopyBeans[ii].getLanguage())) {
                            aTotalHits += Integer.parseInt(aCopyBeans[ii].getCountHits());
                            aTotalVisits += Integer.parseInt(aCopyBeans[ii].getCountVisits());
                            aTotalPages += Integer.parseInt(aCopyBeans[ii].getCountVisitsPage());
                            aCopyBeans[ii].setLanguage("");
                        } // end if
                    } // end if
                } // end for
                // add bean to list
                StatisticsVisitorsBean aAddBean = new StatisticsVisitorsBean();
                aAddBean.setLanguage(aLanguage);
                aAddBean.setCountVisits(Integer.toString(aTotalVisits));
                aAddBean.setcountVisitsPage(Integer.toString(aTotalPages));
                aAddBean.setCountHits(Integer.toString(aTotalHits));
                aList.add(aAddBean);
            } // end if
        } // end for
        return (StatisticsVisitorsBean[]) aList.toArray(aLangArrayDummy);

    }

    /**
     * Get monthly statistics from the month of the start time up to and
     * including the month of the end time, one element per month. The first
     * element also holds the totals.
     *
     * @param inSiteId Id of site
     * @param inStartTime Stats start time
     * @param inEndTime End time
     * @param inFilterAuthenticated If true, then only authenticated users will
     * count, otherwise only unauthenticated.
     * @return Array with a month per element.
     */
    public StatisticsVisitorsBean[] getYearlyStats(long inSiteId,
            long inStartTime, long inEndTime, boolean inFilterAuthenticated) {
        StatisticsVisitorsBean[] aBeansArrDummy = new StatisticsVisitorsBean[0];
        // A DatabaseException is logged and gives an empty array, since the array is only filled
        // after the last store call.
        try {
            ArrayList aList = new ArrayList(0);
            Calendar aCal = Calendar.getInstance();
            Calendar aEndCal = Calendar.getInstance();
            aCal.setTimeInMillis(inStartTime);
            aEndCal.setTimeInMillis(inEndTime);
            int aBeginYear = aCal.get(Calendar.YEAR);
            int aFirstBeginMonth = aCal.get(Calendar.MONTH);
            int aFirstEndMonth = aEndCal.get(Calendar.MONTH);
            int aEndYear = aEndCal.get(Calendar.YEAR);
            int aTotalPages = 0;
            int aTotalHits = 0;
            int aTotalVisits = 0;
            // The loop index counts months from January of the start year. From November of one
            // year (10) to February of the next (1), yearsBetween is 1 and i runs 10 to 13, giving
            // four elements. An end month before the start month in the same year gives no
            // iterations and no totals.
            int aYearsBetween = aEndYear - aBeginYear;
            int aMonthBeginOffset = 0;
            int aCurrentMonth = aFirstBeginMonth;
            int aCurrentYear = aBeginYear;
            VisitorInfo[] aRecords = store.getVisitorInfos(inStartTime,
                    inEndTime, inSiteId);
            for (int i = aFirstBeginMonth; i < aFirstEndMonth
                    + aYearsBetween * 12 + 1; i++) {
                // i / 12 rises by one each time the index passes a December, which moves to
                // January of the next year. aMonthBeginOffset keeps the last seen value.
                if (i / 12 != aMonthBeginOffset) {
                    aCurrentYear++;
                    aMonthBeginOffset++;
                    aCurrentMonth = 0; // set to january
                } // end if
                aCal.set(aCurrentYear, aCurrentMonth, 1, 0, 0, 0);
                long aMonthStart = aCal.getTimeInMillis();
                // After the first set the day of month is 1, so this is the first of the following
                // month. Calendar's lenient fields turn month 12 into January of the next year.
                aCal.set(aCurrentYear, aCurrentMonth + 1, aCal.get(Calendar.DAY_OF_MONTH),
                        0, 0, 0);
                // A record counts for the month when its start lies in [aMonthStart, aMonthEnd], both ends
                // inclusive, in Calendar's default time zone.
                long aMonthEnd = aCal.getTimeInMillis() - 1; // one millisecond less
                // than the start of the next month
                ArrayList aBeansList = null;
                StatisticsVisitorsBean aBean = null;
                aBeansList = new ArrayList(0);
                ArrayList aHostList =
                        this.store.listRemoteHosts(aMonthStart, aMonthEnd, inSiteId, false);
                int aUniqueHosts = 0;
                for (int ii = 0; ii < aHostList.size(); ii++) {
                    aBean = new StatisticsVisitorsBean();
                    String aOneHost = (String) aHostList.get(ii);
                    aBean.setHost(aOneHost);
                    // walk through all visit objects in this time range and
                    // add their stats
                    int aVisits = 0;
                    long aLoginTime = 0;
                    boolean aFirst = true;
                    int aVisitedPageCount = 0;
                    int aHostHits = 0;
                    for (int j = 0; j < aRecords.length; j++) {
                        // do 'between checking' because out of range times were
                        // included too!
                        VisitorInfo aRecord = aRecords[j];
                        boolean aCheckAuth = false;
                        // With inFilterAuthenticated only records that have a user count;
                        // otherwise only records without one. Records of the other kind are
                        // skipped like those outside the month or belonging to another host.
                        if (inFilterAuthenticated && !aRecord.getCountry().equals("")) {
                            aCheckAuth = true;
                        } else if (!inFilterAuthenticated && aRecord.getCountry().equals("")) {
                            aCheckAuth = true;
                        } // end if else
                        if (aRecord.getStartTime() < aMonthStart
                                || aRecord.getStartTime() > aMonthEnd
                                || !aOneHost.equals(aRecord.getPlatform())
                                || !aCheckAuth) {
                            continue;
                        } // end if
                        if (inFilterAuthenticated) {
                            // The bean then shows the user instead of the host name, and with
                            // several matches the last one wins.
                            aBean.setHost(aRecord.getCountry());
                        }
                        aVisits++;
                        aHostHits += aRecord.getVersions().size();
                        aVisitedPageCount =
                                Integer.parseInt(countDistinct(aRecord.getVersions()));
                        aBean.setcountVisitsPage(Integer.toString(aVisitedPageCount));
                        // set last login time for this host
                        if (aFirst) {
                            aLoginTime = aRecord.getStartTime();
                            aFirst = false;
                        } // end if
                        if (aLoginTime < aRecord.getStartTime()) {
                            aLoginTime = aRecord.getStartTime();
                        } // end if
                    } // end for (visits)
                    // Hosts whose matching records have no paths at all are left out of the month
                    // and of its unique host count.
                    if (aHostHits == 0) {
                        // only add if there is something to show
                        continue;
                    } // end if
                    aBean.setCountVisits(Integer.toString(aVisits));
                    aBean.setLastTimeVisits(Long.toString(aLoginTime));
                    aBean.setCountHits(Integer.toString(aHostHits));
                    aUniqueHosts++; // non-zero
                    aBeansList.add(aBean);
                } // end for (hostlist)
                // sum up the hosts of this month
                int aOneYearTotalUniquePages = 0;
                int aOneYearTotalHits = 0;
                int aOneYearTotalVisits = 0;
                for (int ii = 0; ii < aBeansList.size(); ii++) {
                    StatisticsVisitorsBean aUniqueBean =
                            (StatisticsVisitorsBean) aBeansList.get(ii);
                    aOneYearTotalUniquePages +=
                            Integer.parseInt(aUniqueBean.getCountVisitsPage());
                    aOneYearTotalHits +=
                            Integer.parseInt(aUniqueBean.getCountHits());
                    aOneYearTotalVisits +=
                            Integer.parseInt(aUniqueBean.getCountVisits());
                } // end for
                StatisticsVisitorsBean aResultBean =
                        new StatisticsVisitorsBean();
                // One bean per month, whose host and year fields both hold that month's year.
                aResultBean.setHost(Integer.toString(aCurrentYear));
                aTotalHits += aOneYearTotalHits;
                // Zero sums become empty strings rather than "0", so callers must check for ""
                // before parsing these fields. The running totals still add the numbers.
                if (aOneYearTotalHits == 0) {
                    aResultBean.setCountHits("");
                } else {
                    aResultBean.setCountHits(Integer.toString(aOneYearTotalHits));
                } // end if
                aTotalVisits += aOneYearTotalVisits;
                if (aOneYearTotalVisits == 0) {
                    aResultBean.setCountVisits("");
                } else {
                    aResultBean.setCountVisits(Integer.toString(aOneYearTotalVisits));
                } // end if
                aTotalPages += aOneYearTotalUniquePages;
                if (aOneYearTotalUniquePages == 0) {
                    aResultBean.setcountVisitsPage("");
                } else {
                    aResultBean.setcountVisitsPage(Integer.toString(aOneYearTotalUniquePages));
                } // end if
                if (aUniqueHosts == 0) {
                    aResultBean.setTotalUniqueHosts("");
                } else {
                    aResultBean.setTotalUniqueHosts(Integer.toString(aUniqueHosts));
                } // end if
                aResultBean.setYear(Integer.toString(aCurrentYear));
                aList.add(aResultBean);
                aCurrentMonth++;
            } // end for
            // Distinct hosts over the whole range, whether or not they had hits in any month.
            int aTotalVisitors = store.listRemoteHosts(inStartTime,inEndTime,
                    inSiteId,false).size();
            aBeansArrDummy = (StatisticsVisitorsBean[]) aList.toArray(aBeansArrDummy);
            if (aBeansArrDummy.length > 0) {
                // The totals are attached to the first month only: hits, visits, pages, hosts over
                // the range, and the start month as a 0-based Calendar month.
                String[] aVisitors = {Integer.toString(aTotalHits),
                            Integer.toString(aTotalVisits),
                            Integer.toString(aTotalPages),
                            Integer.toString(aTotalVisitors),
                            Integer.toString(aFirstBeginMonth)
                        }; // end array
                aBeansArrDummy[0].setTotal(aVisitors);
            } // end if
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        } // end try
        return aBeansArrDummy;
    }

    /**
     * Gets the statistics of the active hosts, sorted by their amount of
     * distinct pages.<br>
     *
     * @param inSiteId Id of partition
     * @param inGetTotals If true all hosts are returned, otherwise at most
     * VISITS_LIMIT.
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @param inGetUsers Set to true of you want to get user records
     * instead of host records.
     * @return Hosts sorted by their page visits
     */
    public StatisticsVisitorsBean[] getHostStats(final long inSiteId,
            final boolean inGetTotals, final long inStartTime,
            final long inEndTime, boolean inGetUsers) {
        ArrayList aList = new ArrayList(0);
        StatisticsVisitorsBean[] aBeansArrDummy = new StatisticsVisitorsBean[0];
        ArrayList aHostList = null;
        try {
            aHostList =
                    this.store.listRemoteHosts(inStartTime, inEndTime, inSiteId, true);
            VisitorInfo[] aRecords = store.getVisitorInfos(inStartTime,
                    inEndTime, inSiteId);
            int aUniqueHosts = 0;
            for (int i = 0; i < aHostList.size(); i++) {
                StatisticsVisitorsBean aBean = new StatisticsVisitorsBean();
                String aOneHost = (String) aHostList.get(i);
                aBean.setHost(NameSanitizer.sanitize(aOneHost));
                // walk through all visit objects in this time range and
                // add their stats
                int aVisits = 0;
                long aLoginTime = 0;
                boolean aFirst = true;
                int aHostHits = 0;
                for (int j = 0; j < aRecords.length; j++) {
                    VisitorInfo aRecord = aRecords[j];
                    boolean aCheckAuth = false;
                    // With inGetUsers only records carrying a user count, and the bean shows that
                    // user; otherwise only records without a user count. The host is matched
                    // against the unsanitized name.
                    if (inGetUsers && !aRecord.getCountry().equals("")) {
                        aCheckAuth = true;
                    } else if (!inGetUsers && aRecord.getCountry().equals("")) {
                        aCheckAuth = true;
                    } // end if else
                    if (!aOneHost.equals(aRecord.getPlatform())
                            || !aCheckAuth) {
                        continue; // skip
                    } // end if
                    if (inGetUsers) {
                        aBean.setHost(NameSanitizer.sanitize(aRecord.getCountry()));
                    } // end if
                    // count pages (int)
                    aBean.setcountVisitsPage(this.countDistinct(aRecord.getVersions()));
                    if (aRecord.getProperties().size() > 0) {
                        aBean.setLanguage((String) aRecord.getProperties().get(0));
                    } // end if
                    aVisits++;
                    aHostHits += aRecord.getVersions().size();
                    // set last login time for this host
                    if (aFirst) {
                        aLoginTime = aRecord.getStartTime();
                        aFirst = false;
                    } // end if
                    // The last visit time is the latest start time among the matching records.
                    if (aLoginTime < aRecord.getStartTime()) {
                        aLoginTime = aRecord.getStartTime();
                    } // end if
                } // end for
                // Hosts without any path in their matching records are dropped and do not add to
                // the unique host count.
                if (aHostHits == 0) {
                    continue; // skip this one
                } // end if
                aBean.setCountVisits(Integer.toString(aVisits));
                aBean.setLastTimeVisits(Long.toString(aLoginTime));
                aBean.setCountHits(Integer.toString(aHostHits));
                aUniqueHosts++; // non-zero
                aList.add(aBean);
            } // end for
            if (aList.size() != 0) {
                aBeansArrDummy = (StatisticsVisitorsBean[]) aList.toArray(aBeansArrDummy);
                // sort array of bean objects
                sortBeansByPageCount(aBeansArrDummy);
                String aTotal = Integer.toString((int) store.getStatisticsTotal(0, 0,
                        inSiteId, false) / 3);
                // Totals are set only on the first bean after sorting, and only when at least one
                // host remains.
                aBeansArrDummy[0].setTotalHosts(aTotal);
                aBeansArrDummy[0].setTotalUniqueHosts(Integer.toString(aUniqueHosts));
            } // end if
            // Without inGetTotals, more than VISITS_LIMIT hosts are cut to the first 20. After
            // sorting, these are the hosts with the most distinct pages.
            if (aBeansArrDummy.length > VISITS_LIMIT) {
                if (inGetTotals) {
                    return aBeansArrDummy;
                } // end if
                StatisticsVisitorsBean[] aVisitorsArrayCopy =
                        new StatisticsVisitorsBean[VISITS_LIMIT];
                System.arraycopy(aBeansArrDummy, 0, aVisitorsArrayCopy, 0,
                        VISITS_LIMIT);
                return aVisitorsArrayCopy;
            } else {
                return aBeansArrDummy;
            }
        } catch (DatabaseException e) {
            // Errors are logged and turned into an empty array instead of an exception.
            Log2.logError(getClass(), e);
            return new StatisticsVisitorsBean[0];
        }
    }

    /**
     * Sort bean array on .getCountVisitsPage().
     *
     * @param inArr Array
     */
    private void sortBeansByPageCount(StatisticsVisitorsBean[] inArr) {
        StatisticsVisitorsBean[] aCopyBeansArr =
                new StatisticsVisitorsBean[inArr.length];
        // Every bean's page count must parse as an int. The order is descending and keeps the
        // original order among equal counts.
        int[] aPageArr = new int[inArr.length];
        int aCopyPos = 0;
        for (int i = 0; i < inArr.length; i++) {
            aPageArr[i] = Integer.parseInt(inArr[i].getCountVisitsPage());
        } // end for
        Arrays.sort(aPageArr);
        // Walks the sorted counts from the largest and moves the first still active bean with that
        // count into the next slot. Counts 2, 5, 2 for beans A, B, C sort to 2, 2, 5 and give B,
        // A, C.
        for (int i = aPageArr.length - 1; i >= 0; i--) {
            for (int ii = 0; ii < inArr.length; ii++) {
                if (aPageArr[i] == Integer.parseInt(inArr[ii].getCountVisitsPage())) {
                    if (inArr[ii].equals("-1")) {
                        continue; // skip, already added this one
                    } // end if
                    // found, add

                    System.arraycopy(inArr, ii, aCopyBeansArr, aCopyPos, 1);
                    // mark as non-active
                    inArr[ii] = new StatisticsVisitorsBean();

                    // A moved bean's slot gets a placeholder with count -1. Distinct page counts
                    // are never negative, so the placeholder matches no real count and each bean
                    // is taken once.
                    inArr[ii].setcountVisitsPage("-1");
                    break;
                } // end if
            } // end for
            // Every sorted count has an active bean to match, so every slot of the copy gets
            // filled.
            aCopyPos++; // move to next array element
        } // end for
        // The result is written back into the caller's array, and nothing new is returned.
        System.arraycopy(aCopyBeansArr, 0, inArr, 0, aCopyBeansArr.length);
    }

    /**
     * Count distinct elements in arraylist.
     *
     * @param inPathsList ArrayList of Strings
     * @return Number as string
     */
    private String countDistinct(ArrayList inPathsList) {
        // toArray gives a new array, so sorting it leaves the record's own path order untouched.
        // Other methods rely on that order for the entry page and for path positions.
        String[] aArr = (String[]) inPathsList.toArray(new String[0]);
        String aOneOfSame = "";
        int aUniquePages = 0;
        Arrays.sort(aArr);
        // After sorting, equal paths are adjacent, so counting changes between neighbours gives
        // the distinct number: "/b", "/a", "/b" gives "2". An empty list gives "0".
        if (aArr.length != 0) {
            aOneOfSame = aArr[0];
            aUniquePages++;
            for (int i = 1; i < aArr.length; i++) {
                if (aArr[i].equals(aOneOfSame)) {
                    continue;
                } // end if
                aOneOfSame = aArr[i];
                aUniquePages++;
            } // end for
        } // end if
        // Returned as a string because callers pass it straight to bean setters.
        // sortBeansByPageCount and getYearlyStats parse it back.
        return "" + aUniquePages;
    }

    /**
     * Get all visit sessions.
     *
     * @param inSiteId Id of site
     * @param inStartTime Statistics start time
     * @param inEndTime Statistics end time
     * @return Visit record array
     * @throws DatabaseException
     */
    public VisitorInfo[] getSessions(long inSiteId, long inStartTime,
            final long inEndTime) throws DatabaseException {
        return store.getVisitorInfos(inSiteId,
                inStartTime, inEndTime);
    }
}
