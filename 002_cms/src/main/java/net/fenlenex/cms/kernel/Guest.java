/*
 * A SystemUser with name parts, login, password, email, an owning site id, an enabled flag and a
 * numeric sex code, all exposed through plain accessors.
 */
package net.fenlenex.cms.kernel;

public class Guest extends SystemUser {
	private String lastName = "";
	private String firstName = "";
	private String middleName = "";
	private String login = "";
	private String password = "";
	private String email = "";
	private long siteId;
	private boolean enabled = true;	// defines whether user's account enabled or disabled
	
	private int sex = 1; // 1 - male
	
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stored exactly as given; no hashing happens in this class.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getSiteId() {
		return siteId;
	}

	/**
	 * Stays 0 until a site is assigned here.
	 */
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public int getSex() {
		return sex;
	}

	/**
	 * Any int is accepted; isMan treats only 1 as male, so every other value reads as female.
	 */
	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Defaults to true, so a new guest is enabled until this is called with false.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return true, if this visitor is man, false - if woman
	 */
	public boolean isMan() {
		return sex == 1;
	}
}
