package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.kernel.Group;

/**
 * GroupService provides management of {@link Group}.
 */
public interface GroupService {
    /**
     * Creates a group.
     * @return the created group.
     * @param group
     */
    Group createGroup(Group group, long siteID) throws DatabaseException, GenericException;

    /**
     * Returns IDs of users who are subscribed to the group.
     * @param groupID
     * @param siteID
     */
    long[] listUserIds(long groupID, long siteID) throws DatabaseException;

    /**
     * Retrieves a group.
     * @param groupID
     * @param siteID
     */
    Group getGroup(long groupID, long siteID) throws DatabaseException;

    /**
     * Returns an array of {@link Group} objects satisfying given search criteria.
     * @param userID
     * @param siteID
     */
    Group[] listGroups(long userID, long siteID) throws DatabaseException;

    /**
     * Returns the id of the parent group, or 0 if the group does not exist.
     * @param groupID Group identifier
     * @param siteID Current site identifier
     * @return Parent group identifier
     */
    long getParentGroupId(long groupID, long siteID) throws DatabaseException;

    /**
     * Updates a group and its user assignments.
     * @param group
     * @param siteID
     */
    void updateGroup(Group group, long siteID) throws DatabaseException;

    /**
     * Deletes a group.
     * @param groupID
     * @param siteID
     */
    void deleteGroup(long groupID, long siteID) throws DatabaseException;

    /**
     * Returns the direct subgroups of the group.
     * @param groupID
     * @param siteID
     */
    Group[] listSubgroups(long groupID, long siteID) throws DatabaseException;

    /**
     * Returns an array of all groups, existing on the site.
     */
    Group[] listAllGroups(long siteID) throws DatabaseException;

    /**
     * Helps to check if there is a name duplication.
     * @param name - Name to be checked for duplication
     * @param siteID - ID of current site
     * @return boolean - True if the name already exists
     */
    boolean checkGroupName(String name, long siteID) throws DatabaseException;

//
// CONSTANTS
//
    /**
     * Groups.
     */
    public static class GroupTable extends NameKeeper {
        /**
         * Column names of the group table.
         */
        public static final String ID = "ID";
        public static final String PARENT_ID = "parentID";
        public static final String RIGHTS = "rights";
        public static final String NAME = "name";
        public static final String NOTES = "notes";

        /**
         * The prefix is put before the suffix; e.g. prefix "a_" gives table "a_group_of_user".
         */
        public GroupTable(String namePrefix) {
            super(namePrefix);
        }

        /**
         * Called from the NameKeeper constructor, so it must return a constant and use no instance
         * fields.
         */
        public String suffix() {
            return "group_of_user";
        }

    }

    /**
     * User Group.
     */
    public static class UserGroupTable extends NameKeeper {
        /**
         * Each row links one group to one user by their IDs.
         */
        public static final String GROUP_ID = "groupID";
        public static final String USER_ID = "userID";

        public UserGroupTable(String namePrefix) {
            super(namePrefix);
        }

        /**
         * E.g. prefix "a_" gives table "a_user_group".
         */
        public String suffix() {
            return "user_group";
        }

    }

	/**
	 * Creates the group tables of a site from those of another site, with the ids shifted by offset.
	 */
	public long createGroupTable(String sourcePrefix, String targetPrefix, long offset);
}
