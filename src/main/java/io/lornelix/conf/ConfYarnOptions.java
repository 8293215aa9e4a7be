/*
 * Declares the YARN deployment options and builds one YarnConfiguration shared by the class. Most
 * options are plain key, default and description entries, while the timeout and the debug GaYarn
 * switches are hidden from the shown configuration. getVirtualCores combines the configured core
 * count with the scheduler's minimum and maximum vcore settings read from that YarnConfiguration.
 * This keeps the requested cores within the scheduler's range and logs the result.
 */
package io.lornelix.conf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * YARN Configuration
 */
public class ConfYarnOptions {
    private static final Logger LOGGER = LogManager.getLogger(ConfYarnOptions.class);
    @Documentation(category = "Yarn", type = String.class)
    public static final ConfOption RESOURCE_MANAGER = new ConfOption(
            "yarn.resourcemanager.hostname",
            "localhost",
            "YARN resource manager host name");

    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption MEMORY = new ConfOption(
            "yarn.memory.mb",
            30000,
            "YARN memory");

    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption MEMORY_MASTER = new ConfOption(
            "yarn.memory.master.mb",
            256,
            "YARN memory for the master");

    @Documentation(category = "Yarn", type = String.class)
    public static final ConfOption DIRECTORY = new ConfOption(
            "yarn.dir",
            "hdfs://localhost:8020/tmp/indexima",
            "YARN HDFS directory for storage");

    @Documentation(category = "Yarn", type = String.class)
    public static final ConfOption NAME = new ConfOption(
            "yarn.name", "Indexima", "YARN application name");

    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption KERBEROS = new ConfOption(
            "yarn.kerberos",
            false,
            "YARN Kerberos mode");

    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption RELAX_LOCALITY = new ConfOption(
            "yarn.relax.locality",
            false,
            "YARN relax locality");

    @Documentation(category = "Yarn", type = String[].class)
    public static final ConfOption RACKS = new ConfOption(
            "yarn.racks",
            null,
            "YARN racks");

    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption TIMEOUT = new ConfOption.ConfOptionBuilder(
            "yarn.timeout",
            10000,
            "Timeout used when we try to reach each containers.")
            .withVisibleInShowConfig(false)
            .build();

    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption GAYARN_API = new ConfOption.ConfOptionBuilder(
            "debug.gayarn.api.enable",
            false,
            "Enable GaYarn API web server to communicate trough HTTP.")
            .withVisibleInShowConfig(false)
            .build();

    @Documentation(category = "Yarn", type = Integer.class)
    public static final ConfOption GAYARN_API_PORT = new ConfOption.ConfOptionBuilder(
            "debug.gayarn.api.port",
            9992,
            "GaYarn API server port.")
            .withVisibleInShowConfig(false)
            .build();


    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption GAYARN_RESTART_NODES = new ConfOption.ConfOptionBuilder(
            "debug.gayarn.restart.nodes",
            true,
            "Allows GaYarn to restart completed nodes with a bad exit status."
    )
            .withVisibleInShowConfig(false)
            .build();

    @Documentation(category = "Yarn", type = boolean.class)
    public static final ConfOption GAYARN_STAY_ALONE = new ConfOption.ConfOptionBuilder(
            "debug.gayarn.stay-alone",
            false,
            "Allows GaYarn to stay alone even if all containers are completed.")
            .withVisibleInShowConfig(false)
            .build();



    // Yarn configuration
    public static final Configuration YARN_CONFIGURATION = new YarnConfiguration();

    /**
     * Returns the configured number of cores, clamped to the YARN scheduler's
     * minimum and maximum vcore allocation.
     */
    public static int getVirtualCores() {
        // Both bounds start at 1, so if reading the minimum fails the range stays 1..1 and the
        // method returns 1. If only the maximum fails, the minimum keeps its parsed value while
        // the maximum stays 1.
        int minCores = 1;
        int maxCores = 1;
        try {
            // A missing property makes Configuration.get return null, and Integer.parseInt(null)
            // throws NumberFormatException, which the catch below logs instead of passing on.
            minCores = Integer.parseInt(YARN_CONFIGURATION.get("yarn.scheduler.minimum-allocation-vcores"));
            maxCores = Integer.parseInt(YARN_CONFIGURATION.get("yarn.scheduler.maximum-allocation-vcores"));
        } catch (Exception exc) {
            LOGGER.error("Fail to look for allocation vcores", exc);
        }

        int nbCores = ConfBaseOptions.CORES.getInt();

        // The minimum is applied before the maximum, so when the scheduler minimum exceeds its
        // maximum, the maximum wins. For example, 8 configured cores with limits 1 and 4 return 4,
        // and 0 cores with limits 2 and 8 return 2.
        if (nbCores < minCores) {
            nbCores = minCores;
        }
        if (nbCores > maxCores) {
            nbCores = maxCores;
        }

        LOGGER.info("Requiring '" + nbCores + "' cores for Indexima slave containers.");
        LOGGER.info("Max cores detected '" + maxCores + "'.");
        LOGGER.info("Min cores detected '" + minCores + "'.");

        return nbCores;
    }

}
