/*
 * A group is a SystemUser holding member user ids, a permission flag set and notes; its
 * administrator id is stored as the entity's parent id.
 */
package net.fenlenex.cms.kernel;

import net.fenlenex.cms.logic.BitFlags;

public class Group extends SystemUser {
	private long[] userIds = new long[0];
	private BitFlags permission;
	private String notes = "";		// comments about group
	
	public Group(long administratorId, String name) {
		super();
		this.setParentId(administratorId);
		this.setName(name);
	}

	public BitFlags getPermission() {
		return permission;
	}

	public void setPermission(BitFlags permission) {
		this.permission = permission;
	}

	public long getAdministrator() {
		return this.getParentId();
	}

	/**
	 * Ignored when the id equals this group's own id, because setParentId refuses it.
	 */
	public void setAdministrator(long administratorId) {
		this.setParentId(administratorId);
	}

	public long[] getUserIds() {
		return userIds;
	}

	public void setUserIds(long[] userIds) {
		this.userIds = userIds;
	}

	/**
	 * Appends without checking for duplicates, so adding an id twice stores it twice.
	 */
	public boolean addUser(long userId) {
		try {
			long[] ids = new long[this.userIds.length + 1];
			System.arraycopy(this.userIds, 0, ids, 0, this.userIds.length);
			this.userIds = ids;
			this.userIds[this.userIds.length-1] = userId;
			ids = null;
		} catch(Exception e) {
			return false;
		}
		
		return true;
	}

	public boolean removeUser(long userId) {
		try {
			// On an empty list the size here is negative and the allocation throws, which the
			// catch turns into false.
			long[] ids = new long[this.userIds.length - 1];
			boolean foundIndex = false;
			int index = 0;
			for(int i=0; i < this.userIds.length; i++) {
				if(this.userIds[i] == userId) {
					foundIndex = true;
					index = i;
					break;
				}
			}
			// Only the first match is removed; for example [5,7,9] without 7 gives [5,9]. An
			// absent id leaves the list unchanged yet still returns true.
			if(foundIndex) {
				System.arraycopy(this.userIds, 0, ids, 0, index);
				System.arraycopy(this.userIds, index + 1, ids, index, this.userIds.length - index - 1);
				this.userIds = ids;
				ids = null;
			}
		} catch(Exception e) {
			return false;
		}
		
		return true;
	}

	public boolean isGroup() {
		return true;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return this.notes;
	}
}
