package io.lornelix.conf;

import io.lornelix.conf.extended.ExtendedConfigurationService;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("java:S1192")
public class ConfOptions {

    private static final Logger LOGGER = LogManager.getLogger(ConfOptions.class);

    /**
     * Sorted by key, so the startup dump and the show-config listing come out in key order. The
     * comparator is case-sensitive, and a TreeSet drops an element that compares equal, so of two
     * options with the exact same key only the first one added is kept.
     */
    private static final Set<ConfOption> ALL_OPTIONS = new TreeSet<>(Comparator.comparing(ConfOption::getKey));
    /**
     * Keys are lower-cased on insert and on every lookup, which makes name lookups
     * case-insensitive. A later option whose key differs only by case replaces the earlier one
     * here.
     */
    private static final Map<String, ConfOption> OPTIONS_BY_NAME = new HashMap<>();
    private static final Map<String, ConfOption> DYNAMIC_OPTIONS = new HashMap<>();

    static {
        // Each options class must be initialized before ConfOptionStore is read below, so its
        // static options have been created by then. Add any new options class to this list.
        initClass(ConfAnalyserOptions.class);
        initClass(ConfBaseOptions.class);
        initClass(ConfDatavizOptions.class);
        initClass(ConfHistoryOptions.class);
        initClass(ConfJdbcOptions.class);
        initClass(ConfLimitOptions.class);
        initClass(ConfMonitoringOptions.class);
        initClass(ConfNetworkOptions.class);
        initClass(ConfOtherOptions.class);
        initClass(ConfQueryOptions.class);
        initClass(ConfSecurityOptions.class);
        initClass(ConfSpillOptions.class);
        initClass(ConfStorageOptions.class);
        initClass(ConfWebOptions.class);
        initClass(ConfYarnOptions.class);
        initClass(DriversConfiguration.class);
        initClass(ConfPreviewOptions.class);

        ConfOptionStore.allOptions().forEach(confOption -> {
            ALL_OPTIONS.add(confOption);
            OPTIONS_BY_NAME.put(confOption.getKey().toLowerCase(), confOption);
        });

        ConfOptionStore.dynamicOptions().forEach(confOption -> {
            DYNAMIC_OPTIONS.put(confOption.getKey().toLowerCase(), confOption);
        });
    }

    /**
     * Forces the static initializer block of given class.
     *
     * @param clazz class to initialize.
     */
    private static void initClass(Class<?> clazz) {
        try {
            // Class.forName with initialize set to true runs the static initializer; referring to
            // the class literal alone does not. For a class that is already initialized this does
            // nothing.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to initialize class: " + clazz.getName(), e);
        }
    }

    public static void dumpAtStartup() {
        ALL_OPTIONS.stream()
                .filter(ConfOption::printAtStartup)
                .forEach(confOption -> LOGGER.info("***** Option {} = {}", confOption.getKey(), confOption.buildDisplayValue()));
    }

    /**
     * Lookup for an option in the all options map by its name.
     *
     * @param key          name of the option to retrieve.
     * @param defaultValue Option to return if option is not found.
     * @return option with name key or given default option.
     */
    public static ConfOption getOptionByName(String key, ConfOption defaultValue) {
        // The key is lower-cased to match the map, so a null key throws NullPointerException
        // instead of returning the default.
        return OPTIONS_BY_NAME.getOrDefault(key.toLowerCase(), defaultValue);
    }

    public static Optional<ConfOption> getDynamicOption(String key) {
        return Optional.ofNullable(DYNAMIC_OPTIONS.get(key.toLowerCase()));
    }

    /**
     * Update a dynamic option value and, unless it was loaded from configuration, persist it.
     */
    public static void updateValue(String key, String value, boolean loaded) {
        // Only keys registered as dynamic can change at runtime. Any other key, known or not, is
        // rejected with IllegalArgumentException before anything is modified.
        ConfOption opt = getDynamicOption(key)
                .orElseThrow(() -> new IllegalArgumentException("The key '" + key + "' cannot be set dynamically."));
        // The in-memory value changes before persisting, so it stays changed even if writing the
        // property fails.
        opt.updateValue(value);
        if (loaded) {
            // the option is loaded from configuration do not persist it again to configuration file
            return;
        }
        // The persisted text is transformOut applied to the raw value passed in. It is stored
        // under the key as the caller gave it, not lower-cased.
        ExtendedConfigurationService.updateProperty(key, opt.transformOut(value));
    }

    public static Collection<ConfOption> dynamicOptions() {
        // A live view of the map's values, not a copy.
        return DYNAMIC_OPTIONS.values();
    }

    public static boolean isDynamic(ConfOption confOption) {
        return DYNAMIC_OPTIONS.containsKey(confOption.getKey().toLowerCase());
    }

    public static boolean keyExists(String key) {
        return OPTIONS_BY_NAME.containsKey(key.toLowerCase());
    }

    public static Collection<ConfOption> allAllowedInShowConfig() {
        // Returns a new list in key order.
        return ALL_OPTIONS.stream()
                .filter(ConfOption::isVisibleInShowConfig)
                .collect(Collectors.toList());
    }
}
