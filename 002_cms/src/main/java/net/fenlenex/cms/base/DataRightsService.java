/*
 * Declares, as an abstract class rather than an interface, a single abstract count of data rights,
 * plus two NameKeeper subclasses for user and group rights.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;

public abstract class DataRightsService {

	/**
	 * The only member a concrete subclass must supply; it returns a long count.
	 */
	public abstract long countDataRights(String PARENT, String LANGUAGE, long ID) throws DatabaseException;

    /**
     * User rights keep separate rightEnabled and rightDisabled names, while the group table below
     * holds a single rights name.
     */
    static public class UserDataRightTable extends NameKeeper {
        public UserDataRightTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "user_data_right";
        }

        public static final String dataId = "dataID";
        public static final String userId = "userID";
        public static final String rightEnabled = "rightEnabled";
        public static final String rightDisabled = "rightDisabled";
    }

    static public class GroupDataRightTable extends NameKeeper {
        public GroupDataRightTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "group_data_right";
        }

        public static final String dataId = "dataID";
        public static final String groupId = "groupID";
        public static final String rights = "rights";
    }

}
