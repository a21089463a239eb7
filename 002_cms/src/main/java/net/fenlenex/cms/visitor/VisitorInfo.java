package net.fenlenex.cms.visitor;

import java.util.ArrayList;

/** 
 * Interface for accessing the information gathered about a visitor. 
 */
public interface VisitorInfo {
	/**
	 * Returns the browser name parsed from the user agent.
	 * 
	 * @return The browser name.
	 */
	public abstract String getBrowser();

	/**
	 * Returns all properties.
	 * 
	 * @return A list with all available properties.
	 */
	public abstract ArrayList getProperties();

	/**
	 * Returns the used platform.
	 * 
	 * @return The used platform.
	 */
	public abstract String getPlatform();

	/**
	 * Returns the time the visitor created the session.
	 * 
	 * @return The start time.
	 */
	public abstract long getStartTime();

	/**
	 * Returns the time the visitor's session ended.
	 * 
	 * @return The end time.
	 */
	public abstract long getEndTime();

	/** 
	 * Returns the browser versions.
	 * 
	 * @return An <code>ArrayList</code> with the versions.
	 */
	public abstract ArrayList getVersions();

	/**
	 * Returns a <code>ArrayList</code> with the languages.
	 * 
	 * @return A <code>ArrayList</code> with all used languages.
	 */
	public abstract ArrayList getLanguages();

	/**
	 * Returns the user agent.
	 * 
	 * @return The user agent string.
	 */
	public abstract String getUserAgent();
	
	/**
	 * Returns the country of the client.
	 * 
	 * @return The country code.
	 */
	public abstract String getCountry();
	
	/**
	 * Returns the name of the operating system.
	 * 
	 * @return A string with the name of the operating system.(Can be "Windows XP")
	 */
	public abstract String getOsName();

	/**
	 * Returns the browser version.
	 * 
	 * @return A string containing the version number.
	 */
	public abstract String getVersion();

}
