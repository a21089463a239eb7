package net.fenlenex.cms.view.beans;

/**
 * Filter of the user and guest lists, kept in the session as "userfilter" and "guestfilter".
 * A role of 0, an enable state of -1 and an online state of -1 leave that criterion out.
 */
public class UserFilterBean {
	private String login = "";
	private String name = "";
	private int role = 0;
	private int enable = -1;
	private int online = -1;
	private boolean active = false;
	/**
	 * Column of the list that the users are sorted by, and its order.
	 */
	private int column = 0;
	private boolean sort = true;

	public String getLogin() {
		return this.login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRole() {
		return this.role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getEnable() {
		return this.enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getOnline() {
		return this.online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * @return "on" while the filter is active, "off" otherwise
	 */
	public String getActive() {
		return this.active ? "on" : "off";
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getColumn() {
		return this.column;
	}

	public boolean getSort() {
		return this.sort;
	}
}
