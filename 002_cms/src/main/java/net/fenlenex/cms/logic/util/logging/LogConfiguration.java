package net.fenlenex.cms.logic.util.logging;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Where the system log is written and how its time stamps look. Log2 writes with these values and
 * LogReader reads the files back with the same ones.
 */
public class LogConfiguration {

    /**
     * The log folder: beside the class path root, as the config folder is, so a root of
     * /app/WEB-INF/classes/ gives /app/WEB-INF/log.
     */
    public static final String DIRECTORY = logDirectory();

    /**
     * Date and time of an entry, separated by one space, as LogReader splits them.
     */
    public static final DateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss,SSS");

    /**
     * The time zone of the time stamps.
     */
    public static final TimeZone TIMEZONE = TimeZone.getDefault();

    static {
        FORMAT.setTimeZone(TIMEZONE);
    }

    private LogConfiguration() {
    }

    private static String logDirectory() {
        URL root = LogConfiguration.class.getResource("/");
        if (root == null) {
            return "log";
        }
        String path;
        try {
            path = root.toURI().getPath();
        } catch (URISyntaxException e) {
            path = null;
        }
        if (path == null) {
            path = root.getPath();
        }
        return new File(path).getParent() + File.separator + "log";
    }
}
