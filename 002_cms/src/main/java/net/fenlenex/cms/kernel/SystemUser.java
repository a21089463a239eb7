package net.fenlenex.cms.kernel;

/**
 *  <p>
 *  Title: SystemUser
 *  </p>
 *  <p>
 *  Description:
 *  This is the base object for a person or group using the system.
 *  </p>
 *
 */
public abstract class SystemUser extends Entity {
	
	protected SystemUser() {
		super();
	}

	/**
	 * Return true if this is a real user
	 * @return boolean flag
	 */
	public boolean isUser() {
		// Both flags are false here; each concrete subclass turns on the one that fits it.
		return false;
	}
	
	/**
	 * Return true if this is a group user
	 * @return boolean flag
	 */
	public boolean isGroup() {
		return false;
	}

}
