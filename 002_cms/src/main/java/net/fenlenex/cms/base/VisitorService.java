/*
 * Declares per-site visitor accounts: table creation, create, update, lookup by login and password
 * or by id, listing, search, removal and copying between sites. VisitorTable holds the names,
 * including password.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.kernel.Visitor;

public interface VisitorService {

	public void createVisitorTable(long siteId) throws DatabaseException;

	/**
	 * Create and update take only the Visitor, with no siteId, and may throw ValidationException
	 * besides DatabaseException.
	 */
	public Visitor createVisitor(Visitor visitor) throws ValidationException, DatabaseException;

	public Visitor updateVisitor(Visitor visitor) throws ValidationException, DatabaseException;

	public Visitor getVisitorByLogin(String login, String password, long siteId) throws DatabaseException;

	public Visitor getVisitor(long visitorId, long siteId) throws DatabaseException;

	public Visitor[] listVisitors(long siteId) throws DatabaseException;

	/**
	 * enabled, sortField and sortDirection are plain ints, so their values are set by callers and
	 * implementations.
	 */
	public Visitor[] searchVisitors(long siteId, String login, String name, int enabled, int sortField, int sortDirection) throws DatabaseException;

	public void removeVisitor(long visitorId, long siteId) throws DatabaseException;

	public void copyVisitors(long sourceSiteId, long targetSiteId) throws DatabaseException;

    static public class VisitorTable extends NameKeeper {
        public VisitorTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "visitors";
        }

		/**
		 * Name parts map to short values: "fname", "lname" and "mname".
		 */
		public static final String id = "id";
		public static final String login = "login";
		public static final String email = "email";
		public static final String enabled = "enabled";
		public static final String firstName = "fname";
		public static final String lastName = "lname";
		public static final String middleName = "mname";
		public static final String password = "password";
		public static final String sex = "sex";
    }

}
