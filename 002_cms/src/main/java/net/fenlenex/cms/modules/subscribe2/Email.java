/*
 * Holds one subscriber address with its id, registration and unsubscribe times in epoch
 * milliseconds, and a status flag. Formatting the registration date first asks the Engine
 * singleton to refresh the site for a given id.
 */
package net.fenlenex.cms.modules.subscribe2;

import java.text.DateFormat;
import java.util.Locale;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;

public class Email {

	/**
	 * Registration defaults to the moment the object is created; unsubscribe stays zero until set.
	 */
	private long id = 0, dateRedistration=System.currentTimeMillis(), dateUnsubscribe=0 ;
	private String email="";
	private boolean status = false;


	/**
	 * Copies only id, address and registration time; status and unsubscribe date keep this
	 * object's values.
	 */
	public void setEmail(Email obj) {
		this.id = obj.getId();
		this.email = obj.getEmail();
		this.dateRedistration = obj.getDateRedistration();
	}

	/**
	 * Writes into this object exactly as setEmail(Email) does, reading the other object's id field
	 * directly.
	 */
	public void getEmail(Email obj) {
		this.id = obj.id;
		this.email = obj.getEmail();
		this.dateRedistration = obj.getDateRedistration();
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public String getLocalizedDate(long prevId) {
		String date = "";
		DateFormat dateFormat = null;
		Engine engine = Engine.getInstance();

		try {
			// A DatabaseException is swallowed, so the date is still formatted when the refresh
			// fails.
			engine.refreshSite(prevId);
		} catch (DatabaseException e) {
		}

		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("ru",""));
		date = dateFormat.format(new java.util.Date(this.dateRedistration));

		return date;
	}

	public long getDateUnsubscribe() {
		return dateUnsubscribe;
	}

	public void setDateUnsubscribe(long dateUnsubscribe) {
		this.dateUnsubscribe = dateUnsubscribe;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public long getDateRedistration() {
		return dateRedistration;
	}

	public void setDateRedistration(long dateRedistration) {
		this.dateRedistration = dateRedistration;
	}

	
}
