/*
 * Reads the privilege driver settings once, at class load. The driver name comes from its option.
 * A Properties object is built from every configured key under the privilege.driver.property
 * prefix, with that prefix stripped, plus the local host address under hostip. Both are exposed as
 * shared values through two static getters.
 */
package io.lornelix.conf;

import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class allows to retrieve the drivers configuration.
 */
public class DriversConfiguration {

    @Documentation(category = "Ranger", type = String.class)
    public static final ConfOption PRIV_DRIVER = new ConfOption(
            "privilege.driver.name", "",
            "Driver name for handling privileges.");

    @Documentation(category = "Ranger", type = String.class)
    public static final ConfOption PRIV_RANGER_APP = new ConfOption(
            "privilege.driver.property.appid", "acmedata",
            "Ranger application identifier.");

    @Documentation(category = "Ranger", type = String.class)
    public static final ConfOption PRIV_RANGER_SERVICE = new ConfOption(
            "privilege.driver.property.servicetype", "acmedata",
            "Ranger service type.");

    // LOGGER

    private static final Logger LOGGER = LogManager.getLogger(DriversConfiguration.class);

    // PRIVILEGE DRIVER CONFIGURATION

    private static final String PROPERTIES_PREFIX = "privilege.driver.property";

    private static final String PRIVILEGE_DRIVER_NAME = PRIV_DRIVER.getString();

    /**
     * Returned as is by privilegeDriverConfig, so every caller shares this one instance.
     */
    private static final Properties PRIVILEGE_DRIVER_CONFIG = new Properties();

    static {
        // hostip is set before the loop, so a configured privilege.driver.property.hostip entry
        // overwrites the detected address.
        PRIVILEGE_DRIVER_CONFIG.setProperty("hostip", retrieveLocalHostAddress());
        for (Map.Entry<?, ?> entry : ConfigurationProperties.entrySet()) {
            final String propertyName = String.valueOf(entry.getKey());
            if (propertyName.startsWith(PROPERTIES_PREFIX)) {
                // Skips the prefix and the dot that follows it, so privilege.driver.property.appid
                // becomes appid. Only keys present in ConfigurationProperties are copied; the loop
                // does not add the defaults of the Ranger options above.
                final String key = propertyName.substring(PROPERTIES_PREFIX.length() + 1);
                PRIVILEGE_DRIVER_CONFIG.setProperty(key, String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * Utility method to retrieve the address of localhost.
     *
     * @return IP address.
     */
    private static String retrieveLocalHostAddress() {
        try {
            final InetAddress address = InetAddress.getLocalHost();
            return address.getHostAddress();
        } catch (Exception e) {
            LOGGER.error("Unable to retrieve localhost IP address", e);
            return "unknown";
        }
    }

    public static String privilegeDriverName() {
        return PRIVILEGE_DRIVER_NAME;
    }

    public static Properties privilegeDriverConfig() {
        return PRIVILEGE_DRIVER_CONFIG;
    }

}
