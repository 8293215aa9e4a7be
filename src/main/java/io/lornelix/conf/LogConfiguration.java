/*
 * Sets the log and Hive log system properties at class load and records the chosen directories.
 * Field initializers and the static block run in textual order: the log directory first, then the
 * Hive threshold, then the Hive directory. Only then is the logger created, so the system
 * properties are in place before this class asks Log4j2 for a logger.
 */
package io.lornelix.conf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogConfiguration {

    // LOG CONFIG

    private static final Logger LOGGER;

    private static final String LOG_DIR = retrieveLogDir();
    private static final String HIVE_LOG_DIR;
    private static final String HIVE_LOG_THRESHOLD = retrieveHiveLogThreshold();

    static {
        HIVE_LOG_DIR = retrieveHiveLogDir();
        System.setProperty("hive.log.threshold", HIVE_LOG_THRESHOLD);
        System.setProperty("hive.log.dir", HIVE_LOG_DIR);
        LOGGER = LogManager.getLogger(LogConfiguration.class);
    }

    /**
     * Gets log output dir from system property or the configuration file
     *
     * @return log output dir
     */
    private static String retrieveLogDir() {
        // An existing log4j2.logFolder system property wins and is returned unchanged. Otherwise
        // the property is set from log.dir or, failing that, from the working directory. The value
        // returned is still the log.dir value, which is null in the fallback case.
        String logDir = System.getProperty("log4j2.logFolder");
        if (null != logDir) return logDir;

        logDir = ConfigurationProperties.getProperty("log.dir");
        if (logDir != null) {
            System.setProperty("log4j2.logFolder", logDir);
        } else {
            System.setProperty("log4j2.logFolder", System.getProperty("user.dir"));
        }
        return logDir;
    }

    /**
     * Gets hive log threshold from configuration file
     *
     * @return hive log threshold
     */
    private static String retrieveHiveLogThreshold() {
        String hiveLogThreshold = ConfigurationProperties.getProperty("hive.log.threshold");
        if (null != hiveLogThreshold) return hiveLogThreshold;

        return "ERROR";
    }

    /**
     * Returns the path to the hive log directory
     *
     * @return the path to the hive log directory
     */
    private static String retrieveHiveLogDir() {
        String hiveLogDir = ConfigurationProperties.getProperty("hive.log.dir");
        if (null != hiveLogDir) return hiveLogDir;

        // Without a configured hive.log.dir, the directory is a per-user folder under the JVM
        // temporary directory.
        return System.getProperty("java.io.tmpdir") + "/" + System.getProperty("user.name");
    }

    public static void initLog() {
        final String logDir = (LOG_DIR != null ? LOG_DIR : "<none>");
        LOGGER.info("Log4j2 directory '{}'", logDir);
        System.out.printf("Log4j2 directory '%s'%n", logDir);
        System.setProperty("org.apache.commons.logging.LogFactory", "io.lornelix.logging.FilterLogFactoryImpl");
    }

    public static String logDir() {
        return LOG_DIR;
    }

    public static String hiveLogDir() {
        return HIVE_LOG_DIR;
    }

}
