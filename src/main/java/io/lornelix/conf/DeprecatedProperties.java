/*
 * Holds fixed tables of configuration keys that are no longer current, in four kinds: keys
 * replaced by a new key, keys that only trigger a warning text, keys whose setting moved to
 * another option, and keys that were dropped with an explanatory text. Each table is filled once
 * in its own static block and wrapped as unmodifiable. The tables are then merged into one set of
 * old keys, so a single lookup can tell whether a key is deprecated at all. Static blocks run in
 * textual order, so the merged set is built only after all four maps exist.
 */
package io.lornelix.conf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeprecatedProperties {

    /**
     * Maps an old key to the key of the option that replaces it. Several old keys can point at the
     * same new key, for example both limit.select and result.max_size map to the key of
     * RESULT_MAX, so inverting this map yields lists, not single keys.
     */
    private static final Map<String, String> RENAMED_PROPERTIES;

    static {
        final Map<String, String> renamedProperties = new HashMap<>();
        renamedProperties.put("index.max.memory", ConfLimitOptions.INDEX_MAX_MEM.getKey());
        renamedProperties.put("table.max.memory", ConfLimitOptions.TABLE_MAX_MEM.getKey());
        renamedProperties.put("nodes.yarn.requested", ConfBaseOptions.NODES_REQUESTED.getKey());
        renamedProperties.put("external.timestamp.precision", ConfOtherOptions.TIMESTAMP_PRECISION.getKey());
        renamedProperties.put("limit.select", ConfLimitOptions.RESULT_MAX.getKey());
        renamedProperties.put("pending.timeout", ConfOtherOptions.PENDING_TIMEOUT.getKey());
        renamedProperties.put("timeout", ConfOtherOptions.SELECT_TIMEOUT.getKey());
        renamedProperties.put("analyzer.cache.size", ConfAnalyserOptions.ANALYZER_CACHE_SIZE.getKey());
        renamedProperties.put("jdbc.timeout", ConfJdbcOptions.TIMEOUT.getKey());
        renamedProperties.put("jdbc.query.timeout", ConfJdbcOptions.QUERY_TIMEOUT.getKey());
        renamedProperties.put("jdbc.disconnect.timeout", ConfJdbcOptions.DISCONNECT_TIMEOUT.getKey());
        renamedProperties.put("result.max_size", ConfLimitOptions.RESULT_MAX.getKey());
        renamedProperties.put("index.memory.max_size", ConfLimitOptions.INDEX_MAX_MEM.getKey());
        renamedProperties.put("table.memory.max_size", ConfLimitOptions.TABLE_MAX_MEM.getKey());
        renamedProperties.put("global.result.max_size", ConfLimitOptions.GLOBAL_RESULT_MAX.getKey());
        renamedProperties.put("limited.memory.max_size", ConfLimitOptions.LIMITED_MAX_MEM.getKey());
        renamedProperties.put("join.memory.max_size", ConfLimitOptions.JOIN_MAX_MEM.getKey());
        renamedProperties.put("insert.queue.mem.size", ConfLimitOptions.INSERT_QUEUE_MEM_SIZE.getKey());
        renamedProperties.put("tempo.request.wait", ConfOtherOptions.TEMPO_WAIT_REQUEST.getKey());
        renamedProperties.put("size.bucket", ConfStorageOptions.BUCKET_SIZE.getKey());
        renamedProperties.put("export.partition.size", ConfStorageOptions.EXPORT_PARTITION_SIZE.getKey());
        renamedProperties.put("cache.master.minExecMs", ConfOtherOptions.CACHE_MIN_EXEC.getKey());
        renamedProperties.put("yarn.memory", ConfYarnOptions.MEMORY.getKey());
        renamedProperties.put("yarn.memory.master", ConfYarnOptions.MEMORY_MASTER.getKey());
        renamedProperties.put("nodes.connect.timeout", ConfBaseOptions.NODES_CONNECT_TIMEOUT.getKey());
        // Both the plain and the .ms spelling resolve to the same connect timeout option key.
        renamedProperties.put("nodes.connect.timeout.ms", ConfBaseOptions.NODES_CONNECT_TIMEOUT.getKey());
        renamedProperties.put("nodes.connect.restart.delay", ConfBaseOptions.NODES_RESTART_DELAY.getKey());
        RENAMED_PROPERTIES = Collections.unmodifiableMap(renamedProperties);
    }

    /**
     * Maps an old key to a human-readable message rather than to a replacement key.
     */
    private static final Map<String, String> WARNING_PROPERTIES;

    static {
        final Map<String, String> warningProperties = new HashMap<>();
        warningProperties.put("jdbc.drivers", "You should use the file supported_dbs.json in conf directory.");
        WARNING_PROPERTIES = Collections.unmodifiableMap(warningProperties);
    }

    /**
     * Values are option keys, as in the renamed table, but they are kept in a separate table so
     * callers can tell a moved setting apart from a plain rename.
     */
    private static final Map<String, String> MIGRATED_PROPERTIES;

    static {
        final Map<String, String> migratedProperties = new HashMap<>();
        migratedProperties.put("hybrids", ConfQueryOptions.HYBRID_RATIO.getKey());
        migratedProperties.put("pages", ConfStorageOptions.PAGES.getKey());
        MIGRATED_PROPERTIES = Collections.unmodifiableMap(migratedProperties);
    }

    /**
     * Maps a key that has no successor to the message to show; values are texts, not keys.
     */
    private static final Map<String, String> REMOVED_PROPERTIES;

    static {
        final Map<String, String> removedProperties = new HashMap<>();
        removedProperties.put("readers", "This property does not exist anymore , since 2021.3.");
        removedProperties.put("high-availability", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("transaction.pause_insert_commit.ms", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("transaction.pause_load_commit.ms", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("webui.authenticate", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("warehouse.shared", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("query.print-all-buffer-size", "This property does not exist anymore , since 2021.5.");
        removedProperties.put("enable.timestamp.autocast", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("tempo.sendrow.wait.ms", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("jdbc.synchronize.pause.ms", "This property does not exist anymore , since 2022.1.");
        removedProperties.put("warehouse.protocol", "This property does not exist anymore , since 2022.1.");
        REMOVED_PROPERTIES = Collections.unmodifiableMap(removedProperties);
    }

    /**
     * Union of the keys of the four tables, so a key found in more than one table appears once. It
     * is private and only read after this block, so it is not wrapped like the maps.
     */
    private static final Set<String> ALL_DEPRECATED_PROPERTIES = new HashSet<>();

    static {
        ALL_DEPRECATED_PROPERTIES.addAll(RENAMED_PROPERTIES.keySet());
        ALL_DEPRECATED_PROPERTIES.addAll(WARNING_PROPERTIES.keySet());
        ALL_DEPRECATED_PROPERTIES.addAll(MIGRATED_PROPERTIES.keySet());
        ALL_DEPRECATED_PROPERTIES.addAll(REMOVED_PROPERTIES.keySet());
    }

    /**
     * Returns the shared unmodifiable map; callers that try to change it get
     * UnsupportedOperationException.
     */
    public static Map<String, String> renamedProperties() {
        return RENAMED_PROPERTIES;
    }

    public static Map<String, String> warningProperties() {
        return WARNING_PROPERTIES;
    }

    public static Map<String, String> migratedProperties() {
        return MIGRATED_PROPERTIES;
    }

    public static Map<String, String> removedProperties() {
        return REMOVED_PROPERTIES;
    }

    /**
     * Exact, case-sensitive match against the union of old keys. A replacement key, such as the
     * RESULT_MAX key, is only reported if it also appears as an old key. A null key gives false,
     * because HashSet.contains accepts null.
     */
    public static boolean isPropertyDeprecated(String key) {
        return ALL_DEPRECATED_PROPERTIES.contains(key);
    }

}
