package net.fenlenex.cms.do_;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import net.fenlenex.cms.logic.util.ErrorLog;

/**
 * Server settings stored in the "settings.xml" file.
 */
public class Settings {
	public static final SettingKey dbCode = SettingKey.ofFlag("DataBase/Code");
	public static final SettingKey dbHost = SettingKey.of("DataBase/Host");
	public static final SettingKey dbPort = SettingKey.of("DataBase/Port");
	public static final SettingKey dbName = SettingKey.of("DataBase/Name");
	public static final SettingKey dbParameters = SettingKey.of("DataBase/Parameters", false);
	public static final SettingKey dbUser = SettingKey.ofSecret("DataBase/User");
	public static final SettingKey dbPassword = SettingKey.ofSecret("DataBase/Password");
	public static final SettingKey dbDrop = SettingKey.ofSecret("DataBase/Drop");

	public static final SettingKey loggingEnabled = SettingKey.ofFlag("System/Logging");

	public static final SettingKey smtpHost = SettingKey.of("System/SMTP/Host");
	public static final SettingKey smtpPort = SettingKey.of("System/SMTP/Port");
	public static final SettingKey smtpUser = SettingKey.ofSecret("System/SMTP/User");
	public static final SettingKey smtpPassword = SettingKey.ofSecret("System/SMTP/Password");

	public static final SettingKey adminName = SettingKey.ofSecret("System/Administrator/Name");
	public static final SettingKey adminPassword = SettingKey.ofSecret("System/Administrator/Password");
	public static final SettingKey adminRightEnabled = SettingKey.of("System/Administrator/Right/Enabled");
	public static final SettingKey adminRightDisabled = SettingKey.of("System/Administrator/Right/Disabled");
	public static final SettingKey adminSkin = SettingKey.of("System/Administrator/Skin");
	public static final SettingKey adminLanguage = SettingKey.of("System/Administrator/Language");
	public static final SettingKey language = SettingKey.of("System/Language");
    public static final SettingKey cacheSize = SettingKey.of("System/CacheSize");
	public static final SettingKey poolSize = SettingKey.of("System/PoolSize");
    public static final SettingKey waitingTime = SettingKey.of("System/WaitingTime");
	public static final SettingKey installationDate = SettingKey.of("System/InstallationDate");
	public static final SettingKey buildNumber = SettingKey.of("System/BuildNumber");

	public static final SettingKey licenseNumber = SettingKey.ofSecret("License/Number");
	public static final SettingKey licenseCompany = SettingKey.of("License/Company");
	public static final SettingKey licenseMirror = SettingKey.of("License/Mirror", true);

	/** settings */
	private HashMap settings;
	/** path for the settings file */
	private final String settingsPath;
	/** constant with flag true as string */
	private static final String trueText = Boolean.toString(true);

	/**
	 * Path is the directory of settings file
	 */
	public Settings(String path) {
		// Defaults are built before settingsPath is set, so every public SettingKey already has an
		// entry ("" or an empty list) when load() merges the file in.
		this.initDefaults();
		String separator = System.getProperty("file.separator");
		// Without the separator check, "conf" would become "confsettings.xml" instead of
		// "conf/settings.xml".
		if (!path.endsWith(separator)) {
			path = path + separator;
		}
		this.settingsPath = path + "settings.xml";
		try {
			this.load();
		} catch (IOException ex) {
			String mess = ex.getLocalizedMessage();
			if (mess.indexOf(".dtd") != -1) {
				ErrorLog.log(ErrorLog.DEFAULT_LEVEL, super.getClass(), mess);
			}
		}
	}

	public Settings() {
		this(getDefaultPath());
	}

	/**
	 * get default configuration directory path
	 * 
	 * 
	 * @return String - path
	 */
	private static String getDefaultPath() {
		// The result is the parent of the classpath root plus "/config": root
		// "/app/WEB-INF/classes/" gives "/app/WEB-INF/config". The class is loaded once and cached
		// in settingsClass.
		return (new File(
				(settingsClass == null ? (settingsClass = loadClass("net.fenlenex.cms.do."
						+ "if"))
						: settingsClass).getResource("/")
					.getPath()).getParent())
				+ "/config";
	}

	/*
	 * properties access methods
	 */
	/**
	 * returns setting value for given key
	 * 
	 * @param key
	 *            SettingKey
	 * @return value String
	 */
	public String getValue(SettingKey key) throws ClassCastException {
		// Never returns null: list keys and missing entries give "". A non-list key holding
		// anything other than a String throws ClassCastException.
		String result = "";

		if (!key.isList()) {
			result = (String) this.settings.get(key);
			if (result == null)
				result = "";
		}
		return result;
	}

	/**
	 * returns setting values for given key
	 * 
	 * @param key
	 *            SettingKey
	 * @return value String[]
	 */
	public String[] getValues(SettingKey key) {
		// A list key with no entry yields {""}, length 1, not an empty array; only a stored list
		// with no elements gives length 0.
		String[] result = {""};

		if (key.isList()) {
			Object obj = this.settings.get(key);
			if (obj != null) {
				ArrayList lst = (ArrayList) obj;
				result = (String[]) lst.toArray(new String[0]);
			}
		}
		else {
			result = new String[]{this.getValue(key)};
		}
		return result;
	}

	/**
	 * sets setting value for given key
	 * 
	 * @param key
	 *            SettingKey
	 * @param value
	 *            String
	 */
	public void setValue(SettingKey key, String value) {
		// Use setValues for list keys; a String stored under a list key makes getValues throw
		// ClassCastException.
		this.settings.put(key, value);
	}

	/**
	 * sets setting values for given key
	 * 
	 * @param key
	 *            SettingKey
	 * @param values
	 *            ArrayList
	 */
	public void setValues(SettingKey key, ArrayList values) {
		// Non-list keys are ignored without error.
		if (key.isList()) {
			this.settings.put(key, values);
		}
	}

	/**
	 * check the availability of the license
	 * 
	 * @return boolean - license status
	 */
	public boolean isLicensed() {
		return this.getValue(licenseNumber).length() != 0
				&& this.getValue(licenseCompany).length() != 0
				&& this.getValues(licenseMirror).length != 0;
	}

	/**
	 * check the availability of database parameters
	 * 
	 * @return boolean - database configured
	 */
	public boolean isDataBaseConfigured() {
		return this.getValue(dbName).length() != 0
				&& this.getValue(dbCode).length() != 0
				&& this.getValue(dbHost).length() != 0
				&& this.getValue(dbPassword).length() != 0
				&& this.getValue(dbPort).length() != 0
				&& this.getValue(dbUser).length() != 0;
	}

	/**
	 * This method provides saving of settings service data to file
	 * 
	 * @throws IOException Exception - when IO problems
	 */
	public void save() throws IOException {
		HashMap<Object, Object> copy;
		// The copy is taken under the map's lock so writing works on a snapshot; HashMap.clone is
		// shallow, so list values stay shared.
		synchronized (this.settings) {
			copy = (HashMap<Object, Object>) this.settings
					.clone();
		}
		// write back current values
		SettingsFile.save(this.settingsPath, copy);
	}

	/**
	 * create settings, initialized with default values.
	 */
	private void initDefaults() {
		this.settings = new HashMap<>();
		// getFields also returns the public static SettingKey constants, and get(this) reads them,
		// so a newly added constant gets its default with no other change.
		Field[] fl = this.getClass().getFields();
		for (int i = 0; i < fl.length; i++) {
			try {
				Object obj = fl[i].get(this);
				if (obj instanceof SettingKey) {
					SettingKey key = (SettingKey) obj;
					if (!key.isList())
						this.setValue(key, "");
					else
						this.setValues(key, new ArrayList());
				}
			} catch (java.lang.IllegalAccessException ex) {
                ErrorLog.logException(getClass(), ex);
			} catch (IllegalArgumentException ex) {
                ErrorLog.logException(getClass(), ex);
			}
		}
		// Logging is on by default, overriding the "" just set by the loop.
		this.setValue(loggingEnabled, trueText);
		// load server registration settings
		this.loadServerRegistrations(getDefaultPath(), false);
	}

	/**
	 * load settings from "settings.xml" file and also from
	 * "registerServers" file if it's present
	 */
	private void load() throws IOException {
		// Order matters: the build number is settled first, then registrations are applied, saved
		// and their file deleted; either step may write settings.xml.
		this.settings = SettingsFile.load(this.settingsPath, this.settings);
		this.updateBuildNumber();
		// load server registration settings and save them
		this.loadServerRegistrations((new File(this.settingsPath))
				.getParent(), true);
	}

	/**
	 * load settings for registration servers. File name is
	 * "registerServers"
	 * 
	 * @param dir
	 *            String target directory
	 * @param saveAndRemove
	 *            boolean if true - save settings file and remove
	 *            "registerServers" after load
	 */
	private void loadServerRegistrations(String dir, boolean saveAndRemove) {
		File file = new File(dir, "regis" + "te" + "rS" + "e"
				+ "rv" + "e" + "rs");
		if (file.exists()) {
			try {
				// read values from "registerServers"
				Properties prop = new Properties();
				FileInputStream fis = new FileInputStream(file);
				prop.load(fis);
				fis.close();
				// prop contains list of values to save
				SettingsFile.registerServers(this, prop.values(), true);
				// The file is deleted only after a successful save, so a failed save leaves it to
				// be applied again on the next start.
				if (saveAndRemove) {
					this.save();
					file.delete();
				}
			} catch (IOException ex) {
				ErrorLog.logMessage(ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * load new build number and update old one which is stored in
	 * settings file
	 */
	private void updateBuildNumber() throws IOException {
		// An empty stored value is written as "0" and saved at once; a non-numeric one leaves
		// oldNumber at 0 without being rewritten.
		int oldNumber = 0;

		String text = this.getValue(buildNumber);
		try {
			if (text.length() != 0) {
				oldNumber = Integer.parseInt(text);
			}
			else {
				this.setValue(buildNumber, String.valueOf(0));
				this.save();
			}
		} catch (NumberFormatException nfex) {
			// ignore and update
		}
		// check build number file
		File file = new File((new File(this.settingsPath)).getAbsoluteFile()
				.getParentFile(), "build.number");

		// The stored number never goes down: stored 12 and file 10 keep 12. A missing property
		// reads as 0. The file is deleted only after it parses; on a read or parse error it stays
		// and the old number is kept.
		if (file.exists()) {
			int number = oldNumber;
			try {
				Properties prop = new Properties();
				FileInputStream fis = new FileInputStream(file);
				prop.load(fis);
				fis.close();
				// load text value of build.number property
				number = Integer.parseInt(prop.getProperty("build.number", "0"));
				// delete build.number file
				file.delete();
			} catch (IOException ex) {
				ErrorLog.logMessage(ex.getLocalizedMessage());
			} catch (NumberFormatException nfex) {
				ErrorLog.logMessage(nfex.getLocalizedMessage());
			}
			// set new build number
			this.setValue(buildNumber, String.valueOf(Math.max(oldNumber,
					number)));
			this.save();
		}
	}

	/**
	 * Loads the class with the given name.
	 * 
	 * @param className
	 *            java.lang.String
	 * @return java.lang.Class
	 */
	static Class loadClass(String className) {
		try {
			// ClassNotFoundException becomes NoClassDefFoundError, an unchecked Error, so callers
			// need no handler.
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	static Class settingsClass;

}
