package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;

public interface VisitorAccessService {

	/**
	 * Interface constants are implicitly public, static and final, so every implementing class
	 * inherits SITE_AREA_ID.
	 */
	public static final String SITE_AREA_ID = "siteAreaId";

	public long[] listGroupAccess(long id, long visitorId) throws DatabaseException;

	public long[] listVisitorAccess(long id, long visitorId) throws DatabaseException;

	public long[] listAccessibleSites(long userId, long groupId) throws DatabaseException;

	public long[] listAccessibleSections(long groupId, long siteId) throws DatabaseException;

	/**
	 * setVisitorAccess and setGroupAccess take the items as an array of long ids.
	 */
	public void setVisitorAccess(long sectionId, long id, long[] items) throws DatabaseException;

	public void setGroupAccess(long sectionId, long groupId, long[] items) throws DatabaseException;

	public void grantAccess(long id, long visitorId) throws DatabaseException;

	public void clearAccess(long sectionId) throws DatabaseException;

	public void clearGroupAccess(long sectionId) throws DatabaseException;

	public void revokeAccess(long sectionId, long groupId) throws DatabaseException;

    /**
     * Declares only visitorGroupId and has no id constant of its own.
     */
    static public class VisitorGroupAccessTable extends NameKeeper {
        public VisitorGroupAccessTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "visitorsGroupsAccess";
        }

        public static final String visitorGroupId = "visitorGroupId";
    }

    /**
     * Declares only visitorId and has no id constant of its own.
     */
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
