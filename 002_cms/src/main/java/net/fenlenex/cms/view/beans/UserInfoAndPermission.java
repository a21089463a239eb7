package net.fenlenex.cms.view.beans;

import java.util.ArrayList;
import java.util.Locale;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.PermissionDescriptor;

/**
 * View bean holding a user's details and one state entry per permission descriptor that the user
 * can hold on a page or section, read from the user's permissions on it.
 */
public class UserInfoAndPermission
{
	private long id;
	private String name = "";
	private String login = "";
	private long photo;
	private boolean display = true;
	private PermissionStateBean[] state;

	/**
	 * The name is built as last name, space, first name.
	 */
	public UserInfoAndPermission(User u, FlagPair permission, Data data, Locale locale) throws DatabaseException, CacheException
	{
		this.id = u.getId();
		this.name = u.getLastName() + " " + u.getFirstName();
		this.login = u.getLogin();
		this.photo = u.getPhotoId();
		PermissionDescriptor[] pd = Engine.getInstance().describeUserPermissions(u, data, locale);
		// When no descriptors are returned, state stays null rather than empty.
		if(pd != null)
		{
			ArrayList toret = new ArrayList(pd.length);

			for(int i = 0; i < pd.length; i ++)
			{
				toret.add(new PermissionStateBean(pd[i].getPermissions(), pd[i].getDescription(), permission.getLevel(pd[i].getPermissions())));
			}
			this.state = (PermissionStateBean[])toret.toArray(new PermissionStateBean[0]);
		}
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getLogin()
	{
		return login;
	}

	public long getPhoto()
	{
		return photo;
	}

	/**
	 * @return false for the users that the list leaves out (the viewer and the viewer's parent)
	 */
	public boolean isDisplay()
	{
		return display;
	}

	public void setDisplay(boolean display)
	{
		this.display = display;
	}

	public PermissionStateBean[] getState()
	{
		return state;
	}
}
