package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;

/**
 * IdAssignment provides management of IDs for service.
 */
public interface IdAssignment {
    /**
     * Checks whether the vector of IDs is assignable.
     * @param assignableId Assignable ID.
     * @param vector The current vector.
     * @param siteID ID of current site.
     */
    boolean checkAssignable(long assignableId, long[] vector, long siteID) throws DatabaseException;

	/**
     *  Lists all IDs which can be assigned.
	 * @param assignableId Assignable ID.
     * @param siteID ID of current site.
     */
    long[] listAssignable(long assignableId, long siteID) throws DatabaseException;

	/**
     * Adds an ID to the list of assignable IDs.
     * @param assignableID ID which is to be added.
     * @param siteID ID of current site.
     */
    void assignId(long assignableID, long siteID) throws DatabaseException;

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
	 * Creates the ID table of a site with the given database user and password.
	 */
	public long createIdTable(String user, String password, long siteId);
}
