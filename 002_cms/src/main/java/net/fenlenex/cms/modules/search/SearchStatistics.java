/*
 * Mutable bean pairing one searched word with the operation it appeared under; both fields stay
 * null until the setters run.
 */
package net.fenlenex.cms.modules.search;

/**
 * This class represents search-statistics.
 *
 */
public class SearchStatistics {

    private String word;

    /**
     * Saved serialized; reading it back resolves to the shared OR, AND or NOT constant, or null
     * for an unknown code.
     */
    private SearchOperation operation;

    /**
     * Search-statistics constructor
     */
    public SearchStatistics() {
        super();
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public SearchOperation getOperation() {
        return operation;
    }

    public void setOperation(SearchOperation operation) {
        this.operation = operation;
    }
}
