package net.fenlenex.cms.modules.search;

import java.util.Iterator;
import java.util.Vector;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;

/**
 * This class is intended for gathering search-statistics.
 *
 */
class SearchStatisticsGathering implements Runnable {

    /* And words of search-request */
    private Vector andWords;
    /* Or words of search-request */
    private Vector orWords;
    /* Not words of search-request */
    private Vector notWords;
    /* Search's module */
    private Search module;

    /**
     * Creates new instance of this class
     *
     * @param andWords - words joined by AND in the body of search-request
     * @param orWords - words joined by OR in the body of search-request
     * @param notWords - words excluded by NOT in the body of search-request
     * @param module - search module
     */
    SearchStatisticsGathering(Vector andWords, Vector orWords, Vector notWords, Search module) {
        this.andWords = andWords;
        this.orWords = orWords;
        this.notWords = notWords;
        this.module = module;
        /* Start thread */
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Start gathering search-statistics in the separate thread
     */
    public void run() {
        try {
            /* Start gathering */
            gatherStatistics();
        } catch (DatabaseException e) {
            Log2.logError(this.getClass(), e);
        }
    }

    /**
     * Gather search-statistics from specified words
     *
     * @throws DatabaseException if error detect
     */
    private void gatherStatistics() throws DatabaseException {
        /* Database of search-statistics */
        SearchStatisticsDataBase dataBase = new SearchStatisticsDataBase(module);
        /* Fill statistics */
        fillStatistics(andWords, SearchOperation.AND, dataBase);
        fillStatistics(orWords, SearchOperation.OR, dataBase);
        fillStatistics(notWords, SearchOperation.NOT, dataBase);
    }

    /**
     * Fill database of search-statistics
     *
     * @param words - words for filling them in database
     * @param operation - required operation of search-request
     * @param dataBase - database of search-statistics
     */
    private void fillStatistics(Vector words, SearchOperation operation, SearchStatisticsDataBase dataBase) {
        /* If words are present process it */
        for (Iterator i = words.iterator(); i.hasNext();) {
            /* Create new place of search-statistics */
            SearchStatistics statistics = new SearchStatistics();
            statistics.setWord((String) i.next());
            statistics.setOperation(operation);
            try {
                /* Add statistics to database */
                dataBase.add(statistics);
            } catch (DatabaseException e) {
                Log2.logError(this.getClass(), e);
            }
        }
    }
}
