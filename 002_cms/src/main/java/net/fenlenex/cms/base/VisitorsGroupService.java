package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.kernel.VisitorsGroup;

/**
 * VisitorsGroupService provides management of Group of Visitors.
 */
public interface VisitorsGroupService {

    /**
     * Creates the visitors group tables of a site.
     * @param siteId
     */
    void createGroupTables(long siteId) throws DatabaseException;

	/**
     * Add a new visitors group.
     * @param visitorsGroup
     */
    VisitorsGroup addVisitorsGroup(VisitorsGroup visitorsGroup)  throws DatabaseException, GenericException;

    /**
     * Updates visitors group information.
     * @param visitorsGroup
     */
    VisitorsGroup updateVisitorsGroup(VisitorsGroup visitorsGroup)  throws DatabaseException, GenericException;

    /**
     * Get visitors group information related to vistorsGroup ID.
     * @param vistorsGroupId
     * @param siteId
     */
    VisitorsGroup getVisitorsGroup(long vistorsGroupId, long siteId) throws DatabaseException;

    /**
     * List all vistorsGroup.
     * @param siteId
     */
    VisitorsGroup[] listVisitorsGroups(long siteId) throws DatabaseException;

    /**
     * Copies the visitors groups of one site into another.
     * @param sourceSiteId (Site to copy from).
     * @param targetSiteId (Site to copy to).
     */
    void copyGroups(long sourceSiteId, long targetSiteId) throws DatabaseException;

    /**
     * Deletes a visitors group.
     * @param groupId (Visitors group to be deleted).
     * @param siteId (Site of the group).
     */
    void deleteVisitorsGroup(long groupId, long siteId) throws DatabaseException;

    /**
     * Visitors groups
     */
    public static class VisitorsGroupTable extends NameKeeper {
        /**
         * These column names are lower case, unlike the "ID" used by several other tables.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String NOTES = "notes";

        /**
         * E.g. prefix "a_" gives table "a_visitorsGroup".
         */
        public VisitorsGroupTable(String namePrefix) {
            super(namePrefix);
        }

        /**
         * Called from the NameKeeper constructor, so it must return a constant.
         */
        public String suffix() {
            return "visitorsGroup";
        }

    }

    /**
     * Visitors of Group
     */
    public static class VisitorsOfGroupTable extends NameKeeper {
        /**
         * Each row links one visitor to one visitors group.
         */
        public static final String VISITOR_ID = "visitorId";
        public static final String GROUP_ID = "groupId";

        /**
         * E.g. prefix "a_" gives table "a_visitorsOfGroup".
         */
        public VisitorsOfGroupTable(String namePrefix) {
            super(namePrefix);
        }

        public String suffix() {
            return "visitorsOfGroup";
        }

    }

}
