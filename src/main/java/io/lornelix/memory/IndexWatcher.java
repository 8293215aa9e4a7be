/*
 * Tracks the memory used by one VTable's tables, per index partition, and reports which configured
 * limit a size update exceeds. One TableWatcher per table name lives in a concurrent map; each
 * watcher keeps the last known size of every partition, seeded from the table's indexes when it is
 * built. TableWatcher.updateSize stores a partition's new size, checks it against the per-index
 * limit (LIMITED_MAX_MEM or INDEX_MAX_MEM, chosen by the VTable flag), then checks the sum over
 * all watchers against TABLE_MAX_MEM through checkLimit. Static helpers map a Status back to its
 * limit value or configuration key.
 */
package io.lornelix.memory;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfLimitOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IndexWatcher {

    /**
     * OK means no limit was exceeded; each other value names the limit that was.
     */
    public static enum Status {
        OK, INDEX_SIZE_MAX, TABLE_SIZE_MAX, LIMITED_SIZE_MAX
    }

    private final VTable owner;
    /**
     * Keyed by table name, so adding a table whose name is already present replaces its watcher
     * and resets its partition sizes.
     */
    private final Map<String, TableWatcher> tables = new ConcurrentHashMap<>();

    public IndexWatcher(VTable owner) {
        this.owner = owner;
    }

    public void load() {
        tables.clear();
        // Rebuilds the map from scratch and skips tables flagged ON_ERROR.
        owner.tables.stream().filter(t -> !t.hasFlag(Table.Flag.ON_ERROR)).forEach(t -> add(t));
    }

    public void add(Table t) {
        tables.put(t.getName(), new TableWatcher(t));
    }

    public void drop(Table table) {
        tables.remove(table.getName());
    }

    /**
     * Creates and registers a watcher on first use, so callers always get a non-null watcher.
     */
    public TableWatcher getWatcher(Table t) {
        TableWatcher tw = tables.get(t.getName());
        if (null == tw) {
            tw = new TableWatcher(t);
            tables.put(t.getName(), tw);
        }
        return tw;
    }

    public long getCurrentSize() {
        return tables.values().stream().mapToLong(tw -> tw.getCurrentSize()).sum();
    }

    /**
     * A limit of zero or less disables the check. Example: limit 1000 with watchers summing 600
     * and 500 gives 1100, which returns TABLE_SIZE_MAX and stores 1100, the VTable-wide total, in
     * the given watcher.
     */
    public Status checkLimit(TableWatcher w) {
        long tableSize = getCurrentSize();
        long limit = ConfLimitOptions.TABLE_MAX_MEM.getLong();
        if (limit > 0 && tableSize > limit) {
            w.limitReached = tableSize;
            return Status.TABLE_SIZE_MAX;
        }
        return Status.OK;
    }

    public boolean shouldCheckLimit() {
        // The per-index limit that applies depends on the owner's LIMITED flag; checking is needed
        // when that limit or the table limit is positive.
        long limit = owner.hasFlag(VTable.Flag.LIMITED) ? ConfLimitOptions.LIMITED_MAX_MEM.getLong() : ConfLimitOptions.INDEX_MAX_MEM.getLong();
        return limit > 0 || ConfLimitOptions.TABLE_MAX_MEM.getLong() > 0;
    }

    /**
     * Returns 0 for OK.
     */
    public static long getLimit(Status s) {
        switch (s) {
            case INDEX_SIZE_MAX:
                return ConfLimitOptions.INDEX_MAX_MEM.getLong();

            case TABLE_SIZE_MAX:
                return ConfLimitOptions.TABLE_MAX_MEM.getLong();

            case LIMITED_SIZE_MAX:
                return ConfLimitOptions.LIMITED_MAX_MEM.getLong();
        }

        return 0;
    }

    public static long getLimitSize(Status s) {
        switch (s) {
            case INDEX_SIZE_MAX:
                return ConfLimitOptions.INDEX_MAX_MEM.getLong();

            case TABLE_SIZE_MAX:
                return ConfLimitOptions.TABLE_MAX_MEM.getLong();

            case LIMITED_SIZE_MAX:
                return ConfLimitOptions.LIMITED_MAX_MEM.getLong();
        }

        return 0;
    }

    /**
     * Returns the configuration key of the exceeded limit, or an empty string for OK.
     */
    public static String getLimitConfiguration(Status s) {
        switch (s) {
            case INDEX_SIZE_MAX:
                return ConfLimitOptions.INDEX_MAX_MEM.getKey();

            case TABLE_SIZE_MAX:
                return ConfLimitOptions.TABLE_MAX_MEM.getKey();

            case LIMITED_SIZE_MAX:
                return ConfLimitOptions.LIMITED_MAX_MEM.getKey();
        }

        return "";
    }

    /**
     * An inner, non-static class, so updateSize can call the enclosing watcher's checkLimit over
     * all tables.
     */
    public class TableWatcher {
        private final Table owner;
        private long limitReached = 0;
        /**
         * Partition number mapped to the last reported memory size of that partition's index.
         */
        private final Map<Integer, Long> indexes = new HashMap<>();

        public TableWatcher(Table owner) {
            this.owner = owner;
            Index[] ownerIndexes = owner.getIndexes();
            if (null != ownerIndexes) {
                for (Index i : ownerIndexes) {
                    indexes.put(i.getPartition(), i.getMemorySize(true));
                }
            }
        }

        /**
         * The new size is stored before any check, so it counts toward totals even when a limit is
         * reported. Example: not LIMITED, INDEX_MAX_MEM 100, size 150 returns INDEX_SIZE_MAX
         * without checking the table total; size 80 falls through to checkLimit.
         */
        public Status updateSize(Index i, long size) {
            indexes.put(i.getPartition(), size);
            if (owner.getVTable().hasFlag(VTable.Flag.LIMITED)) {
                long limit = ConfLimitOptions.LIMITED_MAX_MEM.getLong();
                if ((limit > 0) && (size > limit)) {
                    limitReached = size;
                    return Status.LIMITED_SIZE_MAX;
                }
            } else {
                long limit = ConfLimitOptions.INDEX_MAX_MEM.getLong();
                if ((limit > 0) && (size > limit)) {
                    limitReached = size;
                    return Status.INDEX_SIZE_MAX;
                }
            }

            return checkLimit(this);
        }

        public long getCurrentSize() {
            return indexes.values().stream().mapToLong(Long::longValue).sum();
        }

        public long getLimitReached() {
            return limitReached;
        }
    }
}
