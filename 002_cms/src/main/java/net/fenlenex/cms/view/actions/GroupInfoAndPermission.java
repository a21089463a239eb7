/*
 * Holds a snapshot of one group for display: its id, name and notes, its administrator's name and
 * photo id, and one PermissionStateBean per permission the engine describes for the group. The
 * constructor gathers all of this at once through Engine, so it can throw the database or cache
 * exceptions those lookups raise. The getters only read the stored fields.
 */
package net.fenlenex.cms.view.actions;

import java.util.ArrayList;
import java.util.Locale;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PermissionDescriptor;
import net.fenlenex.cms.view.beans.PermissionStateBean;

public class GroupInfoAndPermission
{
	private long id;
	private String adminName = "";
	private long adminPhoto;
	private String name = "";
	private String notes = "";
	private PermissionStateBean[] state;

	/**
	 * Leaves the strings empty, the ids zero and state null.
	 */
	public GroupInfoAndPermission()
	{
		super();
	}

	public GroupInfoAndPermission(Group g, BitFlags parent, Data Data, Locale locale) throws DatabaseException, CacheException
	{
		this.id = g.getId();
		this.notes = g.getNotes();
		this.name = g.getName();
		Engine logic = Engine.getInstance();
		User admin = logic.getUser(g.getAdministrator());
		// The display name is the last name, a space, then the first name.
		adminName = admin.getLastName() + " " + admin.getFirstName();
		adminPhoto = admin.getPhotoId(); 
		PermissionDescriptor[] pd = logic.describeGroupPermissions(g, Data, locale);
		// When the engine returns no descriptors, state stays null rather than becoming an empty
		// array, so callers of getState must handle null.
		if(pd != null)
		{
			ArrayList<PermissionStateBean> toret = new ArrayList<PermissionStateBean>(pd.length);
			
			for(int i = 0; i < pd.length; i ++)
			{
				// Each entry's checked value is read from the parent flags passed in, not from the
				// group's own permission flags.
				toret.add(new PermissionStateBean(pd[i].getPermissions(), pd[i].getDescription(),parent.getFlagValue(pd[i].getPermissions())));
			}
			this.state = toret.toArray(new PermissionStateBean[] {});
		}
	}
	/**
	 * Returns the adminName.
	 * @return String
	 */
	public String getAdminName()
	{
		return adminName;
	}

	/**
	 * @return Returns the adminPhoto.
	 */
	public long getAdminPhoto()
	{
		return adminPhoto;
	}


	/**
	 * Returns the id.
	 * @return long
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the notes.
	 * @return String
	 */
	public String getNotes()
	{
		return notes;
	}

	/**
	 * @return Returns the state.
	 */
	public PermissionStateBean[] getState()
	{
		return state;
	}

}
