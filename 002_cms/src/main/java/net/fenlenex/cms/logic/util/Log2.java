/*
 * Static logging facade over log4j that sends all output through one root appender, either a daily
 * rolling UTF-8 file or standard error. configure must run first. Until an appender is attached,
 * every call prints "Logger not init." and the message to standard error instead. Each logging
 * call first runs rollFileAppender, which recreates a deleted log file and its directories and
 * attaches a fresh appender to it.
 */
package net.fenlenex.cms.logic.util;

import java.io.File;
import java.io.IOException;

import net.fenlenex.cms.logic.util.logging.LogConfiguration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Priority;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.WriterAppender;

public class Log2 {

    private Log2() {}

    /**
     * These values equal log4j's Priority levels, which Priority.toPriority maps back in the log
     * methods.
     */
    public static int WARN_LEVEL = 30000;
    public static int ERROR_LEVEL = 40000;
    public static int FATAL_LEVEL = 50000;
    public static int DEBUG_LEVEL = 10000;
    public static int INFO_LEVEL = 20000;

    /**
     * Set by setupAppender and cleared by rollFileAppender when the file has vanished; it gates
     * both logging and appender setup.
     */
    private static boolean initialized = false;
    public static Object lock = new Object();
    
    private static File logFile = null;
    private static DailyRollingFileAppender fileAppender = null;
    
    private static void openLogFile(String filename) {
        logFile = new File(LogConfiguration.DIRECTORY, filename);
        // If the file cannot be created, logging falls back to standard error.
        try {rollFileAppender();} catch (IOException e) {
            System.err.println(e.getLocalizedMessage());
            useConsoleOutput();
        }
    }
    
    public static void configure(boolean useFile) {
        if (useFile) openLogFile("M1.log");
        else useConsoleOutput();
    }
    
    public static void useConsoleOutput() {
        ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setTarget("System.err");
        setupAppender(consoleAppender);
    }
    
    public static void log(int level, Class clazz, Object msg) {
        if (initialized) {
            Category logger = org.apache.log4j.Logger.getLogger(clazz);
            try {rollFileAppender();} catch (IOException e) {System.err.println(e.getLocalizedMessage());}
            logger.log(Priority.toPriority(level), msg);
        } else System.err.println("Logger not init. " + msg);
    }
    
    public static void logRoot(String msg) {
        if (initialized) {
            Category logger = org.apache.log4j.Logger.getRootLogger();
            try {rollFileAppender();} catch (IOException e) {System.err.println(e.getLocalizedMessage());}
            logger.log(Priority.toPriority(INFO_LEVEL), msg);
        } else System.err.println("Logger not init. " + msg);
    }
    
    public static synchronized void logError(Class clazz, Throwable t) {
        if (initialized)  {
            Category logger = org.apache.log4j.Logger.getLogger(clazz);
            try {rollFileAppender();} catch (IOException e) {System.err.println(e.getLocalizedMessage());}
            logger.error(t.getLocalizedMessage(), t);
        } else  System.err.println("Logger not init. " + t.getLocalizedMessage());
    }
    
    /**
     * Only the first call has effect. Once initialized is true, later appenders are not attached,
     * unless rollFileAppender has just recreated a missing log file.
     */
    private static void setupAppender(WriterAppender appender) {
        if (!initialized) {
            TTCCLayout layout = new TTCCLayout("DATE");
            layout.setThreadPrinting(false);
            layout.setDateFormat(LogConfiguration.FORMAT, LogConfiguration.TIMEZONE);
            appender.setLayout(layout);
            appender.activateOptions();
            appender.setImmediateFlush(true);
            // Both resets drop any earlier appenders, so the root logger ends up with this one
            // alone.
            BasicConfigurator.resetConfiguration();
            LogManager.resetConfiguration();
            BasicConfigurator.configure(appender);
            initialized = true;
        }
    }

    private static void rollFileAppender() throws IOException {
        if (logFile != null) {
            if (!logFile.exists()) {
                if (fileAppender != null) fileAppender.close();
                String absName = logFile.getAbsolutePath();
                new File(absName.substring(0, absName.lastIndexOf(File.separator))).mkdirs();
                logFile.createNewFile();
                // Clearing the flag lets setupAppender attach the appender built below to the
                // recreated file.
                initialized = false;
            }
            // Built on every call, but while initialized is true setupAppender does not attach it.
            fileAppender = new DailyRollingFileAppender();
            fileAppender.setEncoding("UTF-8");
            // Rolled files get a day-month-year suffix.
            fileAppender.setDatePattern(".dd-MM-yyyy");
            fileAppender.setFile(logFile.getAbsolutePath());
            setupAppender(fileAppender);
        }
    }

}
