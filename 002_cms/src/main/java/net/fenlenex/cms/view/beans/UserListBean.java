package net.fenlenex.cms.view.beans;

import java.util.Locale;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.l10n.RoleL10n;

/**
 * One row of the user lists: the user's data, the name of the user's role in the viewer's
 * language, and whether the user has a live session.
 */
public class UserListBean {
	private long id;
	private String login;
	private String name;
	private String role;
	private boolean enabled;
	private boolean online;

	public UserListBean(User user, boolean online, Locale locale) {
		this.id = user.getId();
		this.login = user.getLogin();
		this.name = (new StringBuffer()).append(user.getFirstName()).append(" ").append(user.getLastName()).toString();
		this.role = new RoleL10n(locale).idToRole(user.getPermission().getState());
		this.enabled = user.isCanLogon();
		this.online = online;
	}

	public long getId() {
		return this.id;
	}

	public String getLogin() {
		return this.login;
	}

	public String getName() {
		return this.name;
	}

	public String getRole() {
		return this.role;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isOnline() {
		return this.online;
	}
}
