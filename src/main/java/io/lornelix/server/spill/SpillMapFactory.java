/*
 * Builds SpillMap instances and validates the directory that disk-spilling maps use.
 * checkSpillPathIsSupported checks and empties the configured directory, recording success in a
 * static flag; on failure it clears the flag and overrides the spill option to false.
 * create(option, parallel) returns a JCS map only when the option is on and the flag is set,
 * otherwise a hash map that is concurrent when parallel. create(type) builds the requested kind
 * and wraps it in MetricsSpillMap when statistics are on, and a JCS map that fails to build falls
 * back to a concurrent hash map. The flag starts false, so the check must run before the option
 * can select a spilling map.
 */
package io.lornelix.server.spill;

import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.hashmap.HashSpillMap;
import io.lornelix.server.spill.jcscache.JCSManager;
import io.lornelix.server.spill.jcscache.JCSSpillMap;
import io.lornelix.server.spill.metrics.MetricsSpillMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpillMapFactory {

    public enum Type {
        HASHMAP, CONCURRENT_HASHMAP, JCS_HEAP;
    }

    private final static Logger LOGGER = LogManager.getLogger(SpillMapFactory.class);

    private static final String CACHE_NAME = "RESULTS";

    /**
     * Set only when checkPathAsSpillPath passes and cleared only by a failed
     * checkSpillPathIsSupported; a direct checkPathAsSpillPath call that throws leaves it
     * unchanged.
     */
    private static boolean lastCheckedSpillPathIsSupported = false;

    private SpillMapFactory() {
    }

    public static <K, V> SpillMap<K, V> create(ConfOption option, boolean parallel) {
        final boolean enableSpill = option.getBoolean();
        if (enableSpill && lastCheckedSpillPathIsSupported) {
            // Any exception while building the JCS map is logged, and the method falls through to
            // a hash map.
            try {
                return create(Type.JCS_HEAP);
            } catch (Exception e) {
                LOGGER.error("Error during spill disk path checking.", e);
            }
        }
        Type type = Type.HASHMAP;
        if (parallel) {
            type = Type.CONCURRENT_HASHMAP;
        }
        return create(type);
    }

    public static <K, V> SpillMap<K, V> create(Type type) {
        SpillMap<K, V> cache = null;
        // Read on every call, so a change to the statistics option affects only maps created
        // afterwards.
        final boolean withMetrics = ConfSpillOptions.SPILL_STATISTICS.getBoolean();
        switch (type) {
            case HASHMAP:
            case CONCURRENT_HASHMAP:
                cache = new HashSpillMap<>(type);
                break;
            case JCS_HEAP:
                cache = createJCSCache(CACHE_NAME);
                break;
            default:
                break;
        }
        // Wrapping comes after the fallback, so a JCS request that fell back to a hash map is
        // wrapped too.
        if (withMetrics) {
            return new MetricsSpillMap<K, V>(cache);
        }
        return cache;
    }

    private static <K, V> SpillMap<K, V> createJCSCache(String cacheName) {
        try {
            return new JCSSpillMap<>(cacheName);
        } catch (Exception e) {
            LOGGER.warn("Error during creating JCSCache map, rollback to a standard map", e);
        }
        return new HashSpillMap<>(Type.CONCURRENT_HASHMAP);
    }

    /**
     * Option changes reach JCS only while spill is enabled.
     */
    public static void optionsChange() {
        if (ConfSpillOptions.SPILL_ENABLE.getBoolean()) {
            JCSManager.optionChange();
        }
    }

    /**
     * An empty directory is left alone with no warning; otherwise all its contents are deleted and
     * a warning logged, and IO failures are logged, not thrown.
     */
    public static void cleanDirectory(String path) {
        File directory = new File(path);
        if (directory.listFiles().length == 0) {
            return;
        }
        try {
            FileUtils.cleanDirectory(directory);
            LOGGER.warn("Spill disk directory wasn't empty. It has just been cleaned.");
        } catch (IOException e) {
            LOGGER.error("Error during clean up spill disk directory.", e);
        }
    }

    public static void checkSpillPathIsSupported() {
        // A failing check is handled here rather than passed to the caller.
        try {
            String currentPath = ConfSpillOptions.SPILL_DISK_PATH.getString();
            SpillMapFactory.checkPathAsSpillPath(currentPath);
            SpillMapFactory.cleanDirectory(currentPath);
        } catch (Exception e) {
            lastCheckedSpillPathIsSupported = false;
            ConfSpillOptions.SPILL_ENABLE.setOverride("false");
            LOGGER.error("Configured spill path isn't valid.", e);
        }
    }

    public static void checkPathAsSpillPath(String value) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Spill disk path is empty.");
        }
        final File DIR = new File(value);
        // Example: a missing path is created with mkdirs, while an existing regular file fails
        // isDirectory and is rejected.
        if ((!DIR.exists() && !DIR.mkdirs()) || !DIR.isDirectory()) {
            throw new IllegalArgumentException("Can't create directory " + value);
        }
        Path path = Paths.get(DIR.getPath());
        if (!(Files.isReadable(path) && Files.isWritable(path))) {
            throw new IllegalArgumentException("Can't read or write in directory " + value);
        }
        // Reached only when the path is an existing, readable and writable directory.
        lastCheckedSpillPathIsSupported = true;
    }

    public static boolean isLastCheckedSupported() {
        return lastCheckedSpillPathIsSupported;
    }

}
