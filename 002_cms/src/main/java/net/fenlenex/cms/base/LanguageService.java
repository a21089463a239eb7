package net.fenlenex.cms.base;

/**
 * Language management is provided by LanguageService.
 */
public interface LanguageService {
	//CONSTANTS
	/**
	 * Reallanguage.
	 */
	public static class LanguageTable extends NameKeeper {
		public static final String LANGUAGE = "language";

		public LanguageTable(String namePrefix) {
			super(namePrefix);
		}

		/**
		 * Table name is the prefix followed by "reallang".
		 */
		public String suffix() {
			return "reallang";
		}

	}

	/**
	 * Creates the language table of a site as a copy of another site's.
	 */
	public long createLanguageTable(String sourcePrefix, String targetPrefix, long offset);
}
