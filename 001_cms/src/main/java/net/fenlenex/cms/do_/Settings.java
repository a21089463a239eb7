package net.fenlenex.cms.do_;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import net.fenlenex.cms.config.ConfigStore;
import net.fenlenex.cms.config.NamedOption;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Server settings stored in the "settings.xml" file.
 */
public class Settings {
	public static final NamedOption dbCode = NamedOption.createAttributed("DataBase/Code");
	public static final NamedOption dbHost = NamedOption.create("DataBase/Host");
	public static final NamedOption dbPort = NamedOption.create("DataBase/Port");
	public static final NamedOption dbName = NamedOption.create("DataBase/Name");
	public static final NamedOption dbParameters = NamedOption.createHidden("DataBase/Parameters", false);
	public static final NamedOption dbUser = NamedOption.createEncoded("DataBase/User");
	public static final NamedOption dbPassword = NamedOption.createEncoded("DataBase/Password");
	public static final NamedOption dbDrop = NamedOption.createEncoded("DataBase/Drop");

	public static final NamedOption loggingEnabled = NamedOption.createAttributed("System/Logging");

	public static final NamedOption smtpHost = NamedOption.create("System/SMTP/Host");
	public static final NamedOption smtpPort = NamedOption.create("System/SMTP/Port");
	public static final NamedOption smtpUser = NamedOption.createEncoded("System/SMTP/User");
	public static final NamedOption smtpPassword = NamedOption.createEncoded("System/SMTP/Password");

	public static final NamedOption adminName = NamedOption.createEncoded("System/Administrator/Name");
	public static final NamedOption adminPassword = NamedOption.createEncoded("System/Administrator/Password");
	public static final NamedOption adminRightEnabled = NamedOption.create("System/Administrator/Right/Enabled");
	public static final NamedOption adminRightDisabled = NamedOption.create("System/Administrator/Right/Disabled");
	public static final NamedOption adminSkin = NamedOption.create("System/Administrator/Skin");
	public static final NamedOption adminLanguage = NamedOption.create("System/Administrator/Language");
	public static final NamedOption language = NamedOption.create("System/Language");
    public static final NamedOption cacheSize = NamedOption.create("System/CacheSize");
	public static final NamedOption poolSize = NamedOption.create("System/PoolSize");
    public static final NamedOption waitingTime = NamedOption.create("System/WaitingTime");
	public static final NamedOption installationDate = NamedOption.create("System/InstallationDate");
	public static final NamedOption buildNumber = NamedOption.create("System/BuildNumber");

	public static final NamedOption licenseNumber = NamedOption.createEncoded("License/Number");
	public static final NamedOption licenseCompany = NamedOption.create("License/Company");
	public static final NamedOption licenseMirror = NamedOption.createHidden("License/Mirror", true);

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
				Log2.log(Log2.DEBUG_LEVEL, super.getClass(), mess);
			} else {
				Log2.logError(getClass(), ex);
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
		// "/app/WEB-INF/classes/" gives "/app/WEB-INF/config".
		return (new File(URI.create(
				Settings.class.getResource("/")
					.toString())).getParent())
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
	public String getValue(NamedOption key) throws ClassCastException {
		// Never returns null: list keys and missing entries give "". A non-list key holding
		// anything other than a String throws ClassCastException.
		String result = "";

		if (!key.isHidden()) {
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
	public String[] getValues(NamedOption key) {
		// A list key with no entry yields {""}, length 1, not an empty array; only a stored list
		// with no elements gives length 0.
		String[] result = {""};

		if (key.isHidden()) {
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
	public void setValue(NamedOption key, String value) {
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
	public void setValues(NamedOption key, ArrayList values) {
		// Non-list keys are ignored without error.
		if (key.isHidden()) {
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
		ConfigStore.saveXml(this.settingsPath, copy);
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
				if (obj instanceof NamedOption) {
					NamedOption key = (NamedOption) obj;
					if (!key.isHidden())
						this.setValue(key, "");
					else
						this.setValues(key, new ArrayList());
				}
			} catch (java.lang.IllegalAccessException ex) {
                Log2.logError(getClass(), ex);
			} catch (IllegalArgumentException ex) {
                Log2.logError(getClass(), ex);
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
		this.settings = ConfigStore.loadXml(this.settingsPath, this.settings);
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
				try (FileInputStream fis = new FileInputStream(file)) {
					prop.load(fis);
				}
				// prop contains list of values to save
				ConfigStore.addValues(this.settings, prop.values(), true);
				// The file is deleted only after a successful save, so a failed save leaves it to
				// be applied again on the next start.
				if (saveAndRemove) {
					this.save();
					file.delete();
				}
			} catch (IOException ex) {
				Log2.logRoot(ex.getLocalizedMessage());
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
				try (FileInputStream fis = new FileInputStream(file)) {
					prop.load(fis);
				}
				// load text value of build.number property
				number = Integer.parseInt(prop.getProperty("build.number", "0"));
				// delete build.number file
				file.delete();
			} catch (IOException ex) {
				Log2.logRoot(ex.getLocalizedMessage());
			} catch (NumberFormatException nfex) {
				Log2.logRoot(nfex.getLocalizedMessage());
			}
			// set new build number
			this.setValue(buildNumber, String.valueOf(Math.max(oldNumber,
					number)));
			this.save();
		}
	}

}
