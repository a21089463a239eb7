package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;

/**
 * IdAssignment provides management of IDs for service.
 */
public interface IdAssignment {
    /**
     * Replaces the useable IDs of the assignable ID with the given ones.
     * @param assignableId Assignable ID.
     * @param useableIds The useable IDs.
     * @param siteID ID of current site.
     */
    boolean saveDependencies(long assignableId, long[] useableIds, long siteID) throws DatabaseException;

	/**
     *  Lists all IDs which can be assigned.
	 * @param useableId Useable ID.
     * @param siteID ID of current site.
     */
    long[] listAssignable(long useableId, long siteID) throws DatabaseException;

	/**
     * Removes every useable ID of the assignable ID.
     * @param assignableID Assignable ID.
     * @param siteID ID of current site.
     */
    void deleteDependencies(long assignableID, long siteID) throws DatabaseException;

	/**
	 * ID assignments.
	 */
	public static class IdAssignmentTable extends NameKeeper {
		/**
		 * Column names of the table.
		 */
		public static final String ASSIGNABLE_ID = "assignableID";
		public static final String USEABLE_ID = "useableID";

		public IdAssignmentTable(String namePrefix) {
			super(namePrefix);
		}

		/**
		 * Table name is the prefix followed by "useable"; e.g. prefix "a_" gives "a_useable".
		 */
		public String suffix() {
			return "useable";
		}

	}

	/**
	 * Creates the ID table of the site with table prefix target as a copy of the one with prefix
	 * site, its ids shifted by add.
	 */
	public long createIdTable(String site, String target, long add);
}
