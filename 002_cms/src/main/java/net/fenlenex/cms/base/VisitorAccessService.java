/*
 * Declares per-site access lists linking data ids to visitors and visitor groups: list who has or
 * lacks access, set the lists, delete them, and create, drop or copy the access tables for a site.
 * Two NameKeeper subclasses each hold one name.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;

public interface VisitorAccessService {

	public static final String SITE_AREA_ID = "siteAreaId";

	public long[] listVisitorAccess(long dataId, long siteId) throws DatabaseException;

	public long[] listVisitorsWithoutAccess(long dataId, long siteId) throws DatabaseException;

	public long[] listGroupAccess(long dataId, long siteId) throws DatabaseException;

	public long[] listGroupsWithoutAccess(long dataId, long siteId) throws DatabaseException;

	public void setVisitorAccess(long dataId, long siteId, long[] visitors) throws DatabaseException;

	public void setGroupAccess(long dataId, long siteId, long[] groups) throws DatabaseException;

	/**
	 * Takes siteId before dataId, the reverse of the list and set methods.
	 */
	public void deleteAccess(long siteId, long dataId) throws DatabaseException;

	public void createAccessTables(long siteId) throws DatabaseException;

	public void dropAccessTables(long siteId) throws DatabaseException;

	/**
	 * Both arguments are site ids, with the target second.
	 */
	public void copyAccess(long siteId, long targetSiteId) throws DatabaseException;

    static public class VisitorGroupAccessTable extends NameKeeper {
        public VisitorGroupAccessTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "visitorsGroupsAccess";
        }

        public static final String visitorGroupId = "visitorGroupId";
    }

    static public class VisitorAccessTable extends NameKeeper {
        public VisitorAccessTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "visitorsAccess";
        }

        public static final String visitorId = "visitorId";
    }

}
