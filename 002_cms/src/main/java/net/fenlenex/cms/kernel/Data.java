package net.fenlenex.cms.kernel;

import java.util.Hashtable;

/**
 * Ancestor of sections, pages, links, templates and files.
 */

public abstract class Data extends Entity implements Comparable {
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = 2606074640119664429L;

	/**
	 * Link of the data; by default eight random digits
	 */
	private String link = "" + Math.random();
	{
		// Drops the leading "0." of the random number and keeps eight digits. Example:
		// "0.7316254812" becomes "73162548".
		link = link.substring(2,10);
	}

	/**
	 * Storage of user's and group's permissions
	 *
	 */
	protected Hashtable userPermissions = new Hashtable();
	protected Hashtable groupPermissions = new Hashtable();
	
	/**
	 * Types of Data
	 */
	public static final int DATA_SECTION = 1;
	/**
	 * Each type is a separate bit value.
	 */
	public static final int DATA_FILE = 2;
	public static final int DATA_PAGE = 4;
	public static final int DATA_LINK = 8;
	
	private int zIndex;

    /**
     * Construct data
     */
	protected Data() {
	}

    /**
     * Add permission for user or group
     * @param visitor     the SystemUser (group or user)
     * @param secPrincipal guarded Object
     */
	public void addPermission(SystemUser visitor, Object secPrincipal) {
		// Tables are keyed by the id as a Long. A visitor that reports both group and user is
		// entered in both tables, and a later call for the same id replaces the entry.
		if (visitor.isGroup()) {
			groupPermissions.put(new Long(visitor.getId()), secPrincipal);
		}
		if (visitor.isUser()) {
			userPermissions.put(new Long(visitor.getId()), secPrincipal);
		}
	}

	public void clearPermissions() {
		userPermissions.clear();
		groupPermissions.clear();
	}

	public java.util.Hashtable getUserPermissions() {
		return userPermissions;
	}

	/**
	 * Replaces the table reference itself, with no copy made.
	 */
	public void setUserPermissions(java.util.Hashtable userPermissions) {
		this.userPermissions = userPermissions;
	}

	public java.util.Hashtable getGroupPermissions() {
		return groupPermissions;
	}

	public void setGroupPermissions(java.util.Hashtable groupPermissions) {
		this.groupPermissions = groupPermissions;
	}

	public boolean isSection() {
		return false;
	}

	public boolean isPage() {
		return false;
	}
	
	public boolean isLink() {
		return false;
	}

	public boolean isFile() {
		return false;
	}
	
	public boolean isSite() {
		return false;
	}
	
	public boolean isTemplate() {
		return false;
	}

    /**
     * Method used for all Site Data
     */
	public boolean isData() {
		return true;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	public int getZIndex() {
		return zIndex;
	}

	/**
	 * Set Z index of data. No matter it is section, page, template e.t.c.
	 * @param zIndex the index of the data
	 */
	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
	
    /**
     * Ascending order by Z index; data with Z index 0 goes last,
     * data with equal Z index is ordered by name.
     */
	public int compareTo(Object element) {
		Data obj = (Data)element;
		if(zIndex == obj.zIndex) {
			return this.getName().compareTo(obj.getName());
		}
		// Zero sorts after every non-zero index. Example: indexes 3, 1, 0, 2 sort as 1, 2, 3, 0.
		if(zIndex == 0) 
			return 1;
		if(obj.zIndex == 0)
			return -1;
	    if (zIndex > obj.zIndex) 
			return 1;
	    return -1; 
	}
}
