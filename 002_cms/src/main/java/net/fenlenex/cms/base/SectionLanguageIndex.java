/*
 * Declares one table-copy call with a section id offset, and a NameKeeper subclass whose suffix()
 * is "section_reallang".
 */
package net.fenlenex.cms.base;

public interface SectionLanguageIndex {

	/**
	 * srcName and dbName are Strings. Declares no DatabaseException.
	 */
	public long createSectionLanguageTable(String srcName, String dbName, long sectionIdOffset);

    static public class SectionReallangTable extends NameKeeper {
        public SectionReallangTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "section_reallang";
        }

		public static final String language = "language";
		/**
		 * Lower-case "sectionid", where the backup tables use "sectionId" or "sectionID".
		 */
		public static final String sectionId = "sectionid";
		public static final String name = "name";
    }
}
