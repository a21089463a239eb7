package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.kernel.VisitorsGroup;

/**
 * VisitorsGroupService provides management of Group of Visitors.
 */
public interface VisitorsGroupService {

    /**
     * Delete visitors.
     * @param visitorId
     */
    void deleteVisitor(long visitorId) throws DatabaseException;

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
     * Adds a new relation between visitor and visitors group.
     * @param visitorId (Visitor to be added).
     * @param visitorsGroupId (Visitor group).
     */
    void addVisitorToGroup(long visitorId, long visitorsGroupId) throws DatabaseException;

    /**
     * Deletes a relation between a visitor and visitors group.
     * @param visitorId (Visitor to be deleted).
     * @param visitorsGroupId (Visitor group).
     */
    void removeVisitorFromGroup(long visitorId, long visitorsGroupId) throws DatabaseException;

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
         * Each row links one visitor to one visitors group, as addVisitorToGroup and
         * removeVisitorFromGroup take them.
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
