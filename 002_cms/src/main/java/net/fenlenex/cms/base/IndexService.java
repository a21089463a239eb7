/*
 * Names each site's index table as the prefix plus "indexes", with its two column names, and
 * declares creating one site's table from another's.
 */
package net.fenlenex.cms.base;

/**
 * Index management is provided by IndexService.
 */
public interface IndexService {

	//CONSTANTS
    /**
     * Indexes.
     */
    public static class IndexTable extends NameKeeper {
        public static final String KEY_STRING = "key_string";
        public static final String VALUE = "value";

        public IndexTable(String namePrefix) {
            super(namePrefix);
        }

        public String suffix() {
            return "indexes";
        }

    }

	public long createIndexTable(String sourceTable, String targetTable, long indexIdOffset);
}
