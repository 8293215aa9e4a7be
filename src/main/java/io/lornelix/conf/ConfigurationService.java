/*
 * Reloads the options marked dynamic from the main configuration file and then from the extended
 * properties, applying only keys that have non-empty values. Extended properties are applied
 * second, so for a key present in both, their value is the one that remains. The broadcast variant
 * reloads locally first and only then sends the reload to the other cluster members.
 */
package io.lornelix.conf;

import io.lornelix.conf.extended.ExtendedConfigurationService;
import io.lornelix.server.operation.reload_configuration.ReloadConfigurationMasterOperation;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationService {

    public static final Logger LOGGER = LogManager.getLogger(ConfigurationService.class);

    /**
     * If the local reload throws IOException, the broadcast is never sent.
     */
    public static void reloadDynamicOptionsAndBroadcast() throws IOException {
        reloadDynamicOptions();
        // Now broadcast to other cluster members
        ReloadConfigurationMasterOperation.sendReloadConfiguration();
    }

    public static void reloadDynamicOptions() throws IOException {
        LOGGER.info("Reload dynamic options");
        Properties properties = ConfigurationProperties.loadLornelixConf();

        reloadDynamicOptionsFrom(properties);

        reloadExtendedOptions();

        LOGGER.info("Dynamic options just reloaded");
    }

    public static void reloadExtendedOptions() {
        Properties extendedProperties =
                ExtendedConfigurationService.getInstance().load().getExtendedProperties();

        reloadDynamicOptionsFrom(extendedProperties);
    }

    /**
     * An empty source is skipped. Otherwise each dynamic option whose key has a non-empty value is
     * passed through transformIn and then ConfOptions.updateValue, and keys that do not belong to
     * a dynamic option are ignored.
     */
    private static void reloadDynamicOptionsFrom(Properties properties) {
        if (properties.isEmpty()) {
            return;
        }
        ConfOptions.dynamicOptions()
                .forEach(option -> {
                    String value = properties.getProperty(option.getKey());
                    if (StringUtils.isNotEmpty(value)) {
                        ConfOptions.updateValue(option.getKey(), option.transformIn(value), true);
                    }
                });
    }
}
