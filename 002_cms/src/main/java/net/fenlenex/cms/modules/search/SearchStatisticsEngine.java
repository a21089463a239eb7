package net.fenlenex.cms.modules.search;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.visitor.HitCounter;

/**
 * This class is intended for receiving some statistics from
 * <code>SearchStatisticsDataBase</code>.
 *
 */
public class SearchStatisticsEngine {

    /* Database of search-engine's statistics */
    private SearchStatisticsDataBase dataBase;

    /**
     * Creates new instance of this class
     */
    public SearchStatisticsEngine(Search search) {
        dataBase = new SearchStatisticsDataBase(search);
    }

    /**
     * Gets statistics for words that seeking in module
     *
     * @param startDate - start date of period
     * @param endDate - end date of period
     * @return HitCounter - the map of counting words
     * @throws DatabaseException if error detect
     */
    public HitCounter getWords(long startDate, long endDate) throws DatabaseException {
        /* Create temporary variables */
        HitCounter map = new HitCounter();
        SearchStatistics[] statistics;
        statistics = dataBase.get(startDate, endDate);
        for (int i = 0; i < statistics.length; i++) {
            map.recordHit(statistics[i].getWord());
        }
        map.setTotal(statistics.length);
        /* Return count of words */
        return map;
    }
}
