/*
 * Holds the system settings as a map from each NamedOption constant to its value, read from
 * settings.xml in a config folder through ConfigStore and written back by save. Construction runs
 * in a fixed order: initDefaults gives every option an empty value and turns logging on, then load
 * replaces the map with the file contents, merges any build.number file and imports a
 * registerServers properties file, saving and deleting each. Options whose isHidden is true hold
 * lists, read with getStrings and set with setValues; the others hold single strings, read with
 * getString and set with setValue.
 */
package net.fenlenex.cms.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import net.fenlenex.cms.logic.util.Log2;

/**
 * System settings kept in the settings.xml file of the configuration folder.
 */
public class AppSettings {

    /**
     * initDefaults finds these constants by reflection over the public fields, so a NamedOption
     * added here gets an empty default with no other change.
     */
    public static final NamedOption databaseCode = NamedOption.createAttributed("DataBase/Code");
    public static final NamedOption databaseHost = NamedOption.create("DataBase/Host");
    public static final NamedOption databasePort = NamedOption.create("DataBase/Port");
    public static final NamedOption databaseName = NamedOption.create("DataBase/Name");
    public static final NamedOption databaseParameters = NamedOption.createHidden("DataBase/Parameters", false);
    public static final NamedOption databaseUser = NamedOption.createEncoded("DataBase/User");
    public static final NamedOption databasePassword = NamedOption.createEncoded("DataBase/Password");
    public static final NamedOption databaseDrop = NamedOption.createEncoded("DataBase/Drop");

    public static final NamedOption systemLogging = NamedOption.createAttributed("System/Logging");

    public static final NamedOption smtpHost = NamedOption.create("System/SMTP/Host");
    public static final NamedOption smtpPort = NamedOption.create("System/SMTP/Port");
    public static final NamedOption smtpUser = NamedOption.createEncoded("System/SMTP/User");
    public static final NamedOption smtpPassword = NamedOption.createEncoded("System/SMTP/Password");

    public static final NamedOption administratorName = NamedOption.createEncoded("System/Administrator/Name");
    public static final NamedOption administratorPassword = NamedOption.createEncoded("System/Administrator/Password");
    public static final NamedOption administratorRightEnabled = NamedOption.create("System/Administrator/Right/Enabled");
    public static final NamedOption administratorRightDisabled = NamedOption.create("System/Administrator/Right/Disabled");
    public static final NamedOption administratorSkin = NamedOption.create("System/Administrator/Skin");
    public static final NamedOption administratorLanguage = NamedOption.create("System/Administrator/Language");
    public static final NamedOption systemLanguage = NamedOption.create("System/Language");

    public static final NamedOption systemCacheSize = NamedOption.create("System/CacheSize");
    public static final NamedOption systemPoolSize = NamedOption.create("System/PoolSize");
    public static final NamedOption systemWaitingTime = NamedOption.create("System/WaitingTime");
    public static final NamedOption systemInstallationDate = NamedOption.create("System/InstallationDate");
    public static final NamedOption systemBuildNumber = NamedOption.create("System/BuildNumber");

    public static final NamedOption licenseNumber = NamedOption.createEncoded("License/Number");
    public static final NamedOption licenseCompany = NamedOption.create("License/Company");
    public static final NamedOption licenseMirror = NamedOption.createHidden("License/Mirror", true);

    /**
     * Maps each option to a String, or a hidden option to an ArrayList of strings; load replaces
     * the whole map, and save locks it while copying.
     */
    private HashMap values;
    private final String filePath;
  private final static String trueText = Boolean.toString(true);

    /**
     * Defaults are set before loading, so options missing from the file, or a failed load, leave
     * empty values in place. Load errors whose message mentions a .dtd are logged at debug level,
     * the others as errors.
     */
    public AppSettings(String configFolder) {
	initDefaults();
	String separator = System.getProperty("file.separator");
	// Appends the separator so the file name joins cleanly: a folder of /opt/cms and a folder of
	// /opt/cms/ both give /opt/cms/settings.xml.
	if (!configFolder.endsWith(separator)) {
	    configFolder += separator;
	}
	filePath = configFolder + "settings.xml";

	try {
	    load();
	} catch (IOException e) {
	    String message = e.getLocalizedMessage();
	    if (message.indexOf(".dtd") != -1) {
		Log2.log(Log2.DEBUG_LEVEL, getClass(), message);
	    } else {
		Log2.logError(getClass(), e);
	    }
	}
    }

    public AppSettings() {
	this(defaultConfigPath());
    }

    /**
     * Parent of the class path root plus /config. For a root of /app/WEB-INF/classes/ this gives
     * /app/WEB-INF/config.
     */
    private static String defaultConfigPath() {
	return new File(URI.create(AppSettings.class.getResource("/").toString())).getParent() + "/config";
    }

    public String getString(NamedOption option) throws ClassCastException {
	String value = "";
        // Hidden options hold lists, so they always read as empty here; an absent single value
        // also reads as empty, never null.
        if (!option.isHidden()) {	// access to single values only
            value = (String) values.get(option);
            if(value == null) {
                value = "";
            }
	}
	return value;
    }

    public String[] getStrings(NamedOption option) {
	String[] value = { "" };
	// A non-hidden option yields a one-element array holding its getString value; a hidden option
	// with no list stored yields { "" }.
	if (option.isHidden()) {	// access to multiple values
	    ArrayList values = (ArrayList) this.values.get(option);
	    if (values != null) {
		value = (String[]) values.toArray(new String[0]);
	    }
	} else {
	    value = new String[] { getString(option) };
	}
	return value;
    }

    public void setValue(NamedOption option, String value) {
	values.put(option, value);
    }

    public void setValues(NamedOption option, ArrayList values) {
	// Lists are stored only for hidden options; other options are left unchanged, so this method
	// never puts a list under an option that getString reads.
	if (option.isHidden()) {
	    this.values.put(option, values);
	}
    }

    public boolean isLicensed() {
	return getString(licenseNumber).length() != 0;
    }

    /**
     * All six connection options must be non-empty; databaseParameters and databaseDrop are not
     * checked.
     */
    public boolean isDatabaseConfigured() {
        return getString(databaseName).length() != 0
                && getString(databaseCode).length() != 0
                && getString(databaseHost).length() != 0
                && getString(databasePassword).length() != 0
                && getString(databasePort).length() != 0
                && getString(databaseUser).length() != 0;

    }

    public void save() throws IOException {
	HashMap toStore;
	// The map is copied under its own lock and the copy is written, so the file write runs without
	// holding that lock.
	synchronized (values) {
	    toStore = (HashMap) values.clone();
	}
	ConfigStore.saveXml(filePath, toStore);
    }

    private void initDefaults() {
	values = new HashMap();
	Field[] fields = getClass().getFields();
	for (int i = 0; i < fields.length; ++i) {
	    try {
		Object value = fields[i].get(this);
		if (value instanceof NamedOption) {
		    NamedOption option = (NamedOption) value;
		    if (!option.isHidden()) {	// access to single values
			setValue(option, "");
		    } else {		// access to multiple values
			setValues(option, new ArrayList());
		    }
		}
	    } catch (IllegalAccessException e) {
		Log2.logError(getClass(), e);
	    } catch (IllegalArgumentException e) {
		Log2.logError(getClass(), e);
	    }
	}

	// default values
	setValue(systemLogging, trueText);
	// Passing false skips the save and delete, so the registerServers file in the default folder
	// is read on every construction.
	loadServerRegistrations(defaultConfigPath(), false);
    }

    private void load() throws IOException {
	// The map that ConfigStore.loadXml returns when given the defaults becomes the current map
	// before the build number and the registrations are merged into it.
	values = ConfigStore.loadXml(filePath, values);
	updateBuildNumber();
	loadServerRegistrations(new File(filePath).getParent(), true);
    }

    /**
     * Reads baseDir/registerServers as a properties file and hands only its values, not its keys,
     * to ConfigStore.addValues. With deleteImport the settings are saved before the file is
     * deleted, so a failed save throws before the delete and keeps the file for the next load; IO
     * errors are logged, not thrown.
     */
    private void loadServerRegistrations(String baseDir, boolean deleteImport) {
	File imports = new File(baseDir, "registerServers");
	if (imports.exists()) {
	    try {
		Properties loaded = new Properties();
		FileInputStream stream = new FileInputStream(imports);
		try {
		    loaded.load(stream);
		} finally {
		    stream.close();
		}
		ConfigStore.addValues(this, loaded.values(), true);

		if (deleteImport) {
		    save();
		    imports.delete();
		}
	    } catch (IOException e) {
		Log2.logRoot(e.getLocalizedMessage());
	    }
	}
    }

    /*
     * Merges a build.number file next to settings.xml into the stored build number and removes the file.
     */
    private void updateBuildNumber() throws IOException {
        // Keeps the higher of the stored build number and the one in build.number: stored 120 with
        // file 135 gives 135, while stored 140 with file 135 keeps 140.
        int savedNumber = 0;
        String storedNumber = getString(systemBuildNumber);
        try {
            // An empty stored number is set to 0 and saved at once; a non-numeric one leaves
            // savedNumber at 0 without changing the stored text.
            if (storedNumber.length() != 0) {
                savedNumber = Integer.parseInt(storedNumber);
            } else {
                // initial value
                setValue(systemBuildNumber, String.valueOf(0));
                save();
            }
        } catch (NumberFormatException e) {
            // ignore, keep 0
        }

        File buildNumber = new File(new File(filePath).getAbsoluteFile().getParentFile(), "build.number");
        if (buildNumber.exists()) {
            // Starting from savedNumber means a read or parse failure keeps the stored number; the
            // file is deleted only after it parses, and a missing build.number key counts as 0.
            int buildFileNumber = savedNumber;
            try {
                Properties loaded = new Properties();
                FileInputStream stream = new FileInputStream(buildNumber);
                try {
                    loaded.load(stream);
                } finally {
                    stream.close();
                }
                buildFileNumber = Integer.parseInt(loaded.getProperty("build.number", "0"));

                buildNumber.delete();
            } catch (IOException e) {
                Log2.logRoot(e.getLocalizedMessage());
            } catch (NumberFormatException e) {
                Log2.logRoot(e.getLocalizedMessage());
            }

            // Also runs after a failed read, so the settings are saved again with the number
            // rewritten.
            setValue(systemBuildNumber, String.valueOf(Math.max(savedNumber, buildFileNumber)));
            save();
        }
    }
}
