package net.fenlenex.cms.base;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.visitor.VisitorInfo;

public interface StatisticsService {

	public void deleteStatisticsRecord(long sectionId, long statId, long userId) throws DatabaseException;

	public void setStatisticsText(long sectionId, String text, long userId) throws DatabaseException;

	public long addStatisticsEntry(VisitorInfo visitorInfo, long visitorId) throws DatabaseException;

	public void clearStatistics(long sectionId, long userId) throws DatabaseException;

	public VisitorInfo[] listStatisticsEntries(long sectionId, long startRow, long nrRows) throws DatabaseException;

	public int countStatistics(String search, long sectionId) throws DatabaseException;

	/**
	 * Raw ArrayList, so callers cast each element.
	 */
	public ArrayList listStatisticsByLocale(long sectionId, long offset, long limit, boolean usesQuery) throws DatabaseException;

	/**
	 * Returns long, while countStatistics returns int.
	 */
	public long countStatisticsPaths(long sectionId, long offset, long limit, boolean usesQuery) throws DatabaseException;

	/**
	 * ViaTable, PathTable and LocaleTable declare the same three columns (id, statId, text) and
	 * differ only in suffix. A change to one layout is not carried to the others.
	 */
	static public class ViaTable extends NameKeeper {
        public ViaTable(String tableName) {
            super(tableName);
        }

		public static final String id = "id";
		public static final String statId = "statId";
		public static final String text = "text";

		public String suffix() {
            return "via";
        }
    }

	/**
	 * Column names for the table with suffix "statistics". All values are lowercase, for example
	 * remoteHost maps to "remotehost".
	 */
	static public class StatisticsTable extends NameKeeper {
        public StatisticsTable(String tableName) {
            super(tableName);
        }

		public static final String id = "id";
		public static final String browser = "browser";
		public static final String version = "version";
		public static final String os = "os";
		public static final String remoteHost = "remotehost";
		public static final String startUseTime = "startusetime";
		public static final String stopUseTime = "stopusetime";
		public static final String date = "date";
		public static final String robotName = "robotname";
		public static final String referer = "referer";

		public String suffix() {
            return "statistics";
        }
    }

	/**
	 * Same columns as ViaTable; only the suffix differs.
	 */
	static public class PathTable extends NameKeeper {
        public PathTable(String tableName) {
            super(tableName);
        }

		public static final String id = "id";
		public static final String statId = "statId";
		public static final String text = "text";

		public String suffix() {
            return "path";
        }
    }

	/**
	 * Same columns as ViaTable; only the suffix differs.
	 */
	static public class LocaleTable extends NameKeeper {
        public LocaleTable(String tableName) {
            super(tableName);
        }

		public static final String id = "id";
		public static final String statId = "statId";
		public static final String text = "text";

		public String suffix() {
            return "locale";
        }
    }

}
