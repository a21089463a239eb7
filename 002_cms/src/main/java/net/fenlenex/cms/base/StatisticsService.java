/*
 * Declares per-site visit statistics: add an entry from a VisitorInfo, update a stop-use time by
 * id, add path text, delete, list within a from/to range, count paths per host, list hosts and get
 * a total. Every method takes a siteId. Four NameKeeper subclasses hold names; ViaTable, PathTable
 * and LocaleTable hold the same three and differ only in suffix().
 */
package net.fenlenex.cms.base;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.visitor.VisitorInfo;

public interface StatisticsService {

	public void updateStopUseTime(long id, long stopUseTime, long siteId) throws DatabaseException;

	public void addStatisticsPath(long statID, String text, long siteId) throws DatabaseException;

	/**
	 * Returns a long, the same type that updateStopUseTime, addStatisticsPath and
	 * deleteStatisticsEntry take as their first argument.
	 */
	public long addStatisticsEntry(VisitorInfo visitorInfo, long siteId) throws DatabaseException;

	public void deleteStatisticsEntry(long id, long siteId) throws DatabaseException;

	public VisitorInfo[] listStatisticsEntries(long from, long to, long siteId) throws DatabaseException;

	public int countHostPaths(String remoteHost, long siteId) throws DatabaseException;

	/**
	 * Raw ArrayList, so the element type is unchecked; robots is a boolean flag shared with
	 * getStatisticsTotal.
	 */
	public ArrayList listRemoteHosts(long from, long to, long siteId, boolean robots) throws DatabaseException;

	/**
	 * Returns long, while countHostPaths returns int.
	 */
	public long getStatisticsTotal(long from, long to, long siteId, boolean robots) throws DatabaseException;

	/**
	 * The same three names as PathTable and LocaleTable; statId keeps camel case, unlike
	 * remoteHost's "remotehost" in StatisticsTable.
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
	 * Holds startUseTime and stopUseTime as "startusetime" and "stopusetime", all lower case.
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
