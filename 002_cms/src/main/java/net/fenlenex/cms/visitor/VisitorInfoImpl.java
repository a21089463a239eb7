package net.fenlenex.cms.visitor;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.fenlenex.cms.logic.util.Log2;

/** 
 * Holds information gathered about a visitor. 
 */
public class VisitorInfoImpl implements VisitorInfo {

	/**
	 * Package-visible constructor.
	 */
	VisitorInfoImpl() {
	}

	private ArrayList hosts = new ArrayList(0);

	//browser
	private ArrayList languages = new ArrayList(0);
	/**
	 * String fields start empty rather than null, so getters return "" until set.
	 */
	private String browser = "";

	private ArrayList versions = new ArrayList(0);

	//System
	private String osName = "";
	private String platform = "";

	private long visitId = -1;

	private ArrayList properties = new ArrayList(0);
        private String  userAgent = "";
        private String  country = "";

	//time
	private long startTime = 0;
	private long endTime = 0;

	/**
	 * Returns the browser name parsed from the user agent.
	 * 
	 * @return The browser name.
	 */
	public String getBrowser() {
		return browser;
	}

	/**
	 * Returns all properties.
	 * 
	 * @return A list with all available properties.
	 */
	public ArrayList getProperties() {
		// This returns the live list, so callers' changes affect this object.
		return properties;
	}

	/**
	 * Package-visible method to set a property.
	 * 
	 * @param property The property to be set.
	 */
	void addProperty(String property) {
		// The list is recreated if it is null, so adding always succeeds.
		if (properties != null) {
			properties.add(property);
		} else {
			properties = new ArrayList();
			properties.add(property);
		}
	}

	/**
	 * Returns the used platform.
	 * 
	 * @return The used platform.
	 */
	public String getPlatform() {
		return platform;
	}

	/**
	 * Package-visible method to set the used platform. 
	 * 
	 * @param platform The platform used by the client.
	 */
	void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * Returns the time the visitor created the session.
	 * 
	 * @return The start time.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Package-visible method to set the time of session creation.
	 * 
	 * @param startTime The time of session creation.
	 */
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns the time the visitor's session ended.
	 * 
	 * @return The end time.
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Package-visible method to set the time when 
	 * the session was destroyed.
	 * 
	 * @param endTime The time of session destruction.
	 */
	void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/** 
	 * Returns the browser versions.
	 * 
	 * @return An <code>ArrayList</code> with the versions.
	 */
	public ArrayList getVersions() {
		return versions;
	}

	/**
	 * Package-visible method to add a version value.
	 * 
	 * @param version The version to add to the list.
	 */
	void addVersion(String version) {
		if (versions != null) {
			versions.add(version);
		} else {
			versions = new ArrayList();
			versions.add(version);
		}
	}

	/**
	 * Returns a <code>ArrayList</code> with the languages.
	 * 
	 * @return A <code>ArrayList</code> with all used languages.
	 */
	public ArrayList getLanguages() {
		return languages;
	}

	/**
	 * Package-visible method to add a used language to 
	 * the list of languages.
	 * 
	 * @param language The language string to add ( "en-gb" or similar).
	 */
	void addLanguage(String language) {
		if (languages != null) {
			languages.add(language);
		} else {
			languages = new ArrayList();
			languages.add(language);
		}
	}

	/**
	 * Returns the user agent.
	 * 
	 * @return The user agent string.
	 */
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Returns the country of the client.
	 * 
	 * @return The country code.
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Sets the user agent unless it is null or empty.
	 * 
	 * @param userAgent The browser's user agent
	 */
	public void setUserAgent(String userAgent) {
		// A null or empty value is ignored and the earlier user agent is kept.
		if (userAgent == null || userAgent.equals("")) {
			return;
		}
		this.userAgent = userAgent;
	}

	/**
	 * Sets the country.
	 * 
	 * @param country The country code
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Package-visible method to parse the user agent passed.
	 * 
	 * @param userAgent The user agent.
	 * @return false if the user agent could not be parsed
	 */
	boolean parseUserAgent(String userAgent) {
		// Any exception from an index or substring is caught, and the method returns false. Fields
		// assigned before the failure keep their new values.
		boolean result = true;
		try {
			// '/', '(' and ')' all split. For example, "Mozilla/4.0 (compatible; MSIE 4.01;
			// Windows 95)" gives "Mozilla", "4.0" and "compatible; MSIE 4.01; Windows 95".
			String []nav = split(userAgent, "/()");
			browser = nav[0];
			version = nav[1];
			int beginBracket = userAgent.indexOf('(') ;
			int endBracket = userAgent.lastIndexOf(')');
			// The text between the first '(' and the last ')' is split on ';'. A '(' at index 0 or
			// a missing bracket skips all browser detection, and the result stays true.
			if (beginBracket > 0 && endBracket > 0 && endBracket > beginBracket) {
				String []cmp = split(userAgent.substring(beginBracket + 1, endBracket), ";");
                if (browser.startsWith("Mozilla")) {
    				if (version.startsWith("4")) {
    					//Mozilla/4.0 (compatible; MSIE 4.01; Windows 95)
    					browser = "Internet Explorer";
    					version = cmp[1];
    					// "MSIE 4.01" minus its first four characters gives "4.01".
    					version = version.substring(4).trim();
    					osName = cmp[2];
    				} else if (version.startsWith("5")) {
    					String[] other = split(userAgent, "/()");
    					// Netscape is detected when the second-to-last token ends with "Netscape".
    					// The last token then becomes the version.
    					if (other[other.length - 2].endsWith("Netscape")) {
    						browser = "Netscape";
    						version = other[other.length - 1];
    					} else if (other[0].equalsIgnoreCase("Mozilla")) {
    						//mozilla linux 3:
    						//"Mozilla/5.0 (X11; U; Linux 2.2.14-5.0 i686; en-US; m18) Gecko/20000419"
    						String[] details = split(other[2], ";");
    						browser = other[0];
    						// The version is the text after ':' in the fifth detail. With no ':',
    						// indexOf returns -1 and the whole detail is kept, for example "m18".
    						version = details[4].substring(details[4].indexOf(':') + 1);
    					} else {
    						//Mozilla/5.0 (compatible; MSIE 5.01; Windows 98)
    						version = cmp[4];
    						version = version.substring(3).trim();
    					}
    					osName = cmp[2];
    				}
    			} else if (browser.startsWith("Opera")) {
    				// Opera/6.0 (Windows 98; U) [de]
    				osName = cmp[0];
    			} else if (browser.startsWith("ICE")) {
    				// ICEbrowser/5.3r2 (Windows NT 5.1; IBM-ICE; Java plugin 1.2.2_005)
    				osName = cmp[0];
    			} else {
    				result = false;
    			}
            }
			// This mapping runs after every branch and ignores case.
			if (osName.equalsIgnoreCase("Windows NT 5.1")) {
				osName = "Windows XP";
			}
			
		} catch (Exception e) {
			Log2.logRoot("User-Agent: " + userAgent);
			Log2.logError(getClass(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Splits a string to an array of tokens.
	 */
	private String[] split(String str, String delim) {
		ArrayList tokens = new ArrayList();
		StringTokenizer navTokens = new StringTokenizer(str, delim);
		while (navTokens.hasMoreTokens()) {
			// StringTokenizer drops empty tokens between adjacent delimiters, and each token is
			// trimmed.
			tokens.add(navTokens.nextToken().trim());
		}
		return (String[])tokens.toArray(new String[0]);
	}

	/**
	 * Resets id.
	 */
	void setVisitId(long Id) {
		this.visitId = Id;
	}

	/** 
	 * Returns the name of the operating system.
	 * 
	 * @return A string with the name of the operating system.(Can be "Windows XP")
	 */
	public String getOsName() {
		return osName;
	}

	/**
     * Returns VISIT id.
     * @return id
     */
    long getVisitId() {
        return visitId;
    }

	private String version = "";
	/**
	 * Returns the browser version.
	 * 
	 * @return A string containing the version number.
	 */
	public String getVersion() {
		return version;
	}
	
	String getLatestVersion() {
		// This throws IndexOutOfBoundsException when no version has been added.
		return (String)versions.get(versions.size() - 1);
	}
	
	void setOsName(String s) {
		osName = s;
	}
	
	void setVersion(String s) {
		version = s;
	}
	
	void setBrowser(String s) {
		browser = s;
	}
}
